/*
 * Shows the user's server messages in a pull-to-load list and lets the user delete them, answer
 * type-13 requests, share a position or send a row to the car. Each request goes out through
 * NetGet or NetPost with a service id: 9 loads messages, 10 deletes, 26 answers, 27 sends to the
 * car. Every reply arrives in onFinish, which reads the value after the colon in the sid and code
 * strings and branches on it. dataList is shared by the adapter, the receiver and onFinish, with
 * the newest message at index 0. strf, intPos, intIsAgreeOrUnagree, sendtocarpos and IDS hold what
 * a request was for until its reply or dialog confirmation arrives.
 */
package com.neusoft.NewsCenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaicMonitorActivity;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.Map.ShareFriends.NewsWeb;
import com.neusoft.Map.ShareFriends.PosShare;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;
import com.neusoft.utils.NetPost;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News extends BaseActivity implements XListView.IXListViewListener,NetListener {
	
	private Context ctx;
	public final int ACTIVITY_NEWSCENTER = 10;
	private XListView mListView = null;
	private LinearLayout lay00;
	private ListAdapter listAdapter = null;
	/**
	 * Created empty by the ListAdapter constructor, so it is null until onCreate builds the
	 * adapter. New batches are prepended and older batches appended, so index 0 holds the newest
	 * message and the last index holds the oldest.
	 */
	public List<NewsContent> dataList = null;
	private Handler mHandler;
	private ProgressDialog mProccessDialog = null;
	private Button btDel;
	/**
	 * Each GET request replaces this reference, so cancelling reaches only the GET started last.
	 */
	private NetGet oNet;
	
	/**
	 * Set by the agree and decline clicks and read by the service 26 reply. They stay -1 until the
	 * first click.
	 */
	private int intPos = -1,intIsAgreeOrUnagree=-1;
	/**
	 * Each list request sets this to "0" (newest) or "1" (older). The service 9 reply uses it to
	 * decide whether the batch is prepended or appended.
	 */
	private String strf = "";
	int selectViewItemId = -1;
	
	private IntentFilter filter;
	private IntentFilter filter1;
	private NetPost oNetPost;
	
	
	private BaicMonitorActivity baicMonitorActivity = null;
	private myBroadcastReceiver receiver = null;
   
	/**
	 * Message code that addData posts to handler so the delete button becomes visible.
	 */
	private int what_del_show = 0;
	/**
	 * Two-stage state of the delete button. When false, a tap enters selection mode. When true, a
	 * tap deletes the checked rows, or leaves selection mode if none are checked.
	 */
	private boolean isClickBtdel = false;
	/**
	 * Comma-joined ids of the checked rows. It is built by the delete button and sent by
	 * requestDel when the user confirms dialog type "10".
	 */
	private String IDS = "";
	/**
	 * Row whose content is sent once the user confirms dialog type "27".
	 */
	private int sendtocarpos = -1;
	/**
	 * One receiver handles both actions registered in onCreate.
	 */
	private class myBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(AppInfo.ACTION_NEWS_CONTENT))
			{
				// Any non-zero AppInfo.NUM with rows present asks only for messages newer than the
				// top row's id. Otherwise an empty id is sent, which the toRequest doc describes
				// as asking for all data.
				if(AppInfo.NUM!=0)
				{
					if(dataList!=null && dataList.size()>0)
					{
						String id = dataList.get(0).getId();
						requestCount("0",id);
						strf = "0";
					}else{
						requestCount("0","");
						strf = "0";
					}
				}else{
					requestCount("0","");
					strf = "0";
				}
				Show_ProgressDialog("正在获取数据，请等待...");
				sendBroadcast(new Intent(AppInfo.ACTION_NEWS_TIP));
			}
			
			// Redraws every row so that getView re-reads AppInfo.vinIsSendtoCar for the
			// send-to-car icons.
			if(intent.getAction().equals(AppInfo.ACTION_CHANGE_SENDTOCAR_STATE)){
				listAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		ctx = this;
		lay00 = (LinearLayout)findViewById(R.id.lay00);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		btDel = (Button)findViewById(R.id.btDel);
		mListView = (XListView) findViewById(R.id.xListView);
		// Pull-load is enabled here. The service 9 reply turns it off once an older-page request
		// returns nothing.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mHandler = new Handler();

		// The adapter constructor also creates dataList, so nothing may read dataList before this
		// point.
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			mListView.setAdapter(listAdapter);
		}
		
		
		receiver = new myBroadcastReceiver();
		filter = new IntentFilter(AppInfo.ACTION_NEWS_CONTENT);
		filter1 = new IntentFilter(AppInfo.ACTION_CHANGE_SENDTOCAR_STATE);
		// The same receiver is registered under two filters. The single unregisterReceiver call in
		// onDestroy removes both registrations.
		registerReceiver(receiver, filter);
		registerReceiver(receiver, filter1);
		
		// dataList was just created empty, so the button always starts hidden here. It is shown
		// later through handler once addData has rows.
		if(dataList!=null && dataList.size()>0)
		{
			btDel.setVisibility(View.VISIBLE);
		}else{
			btDel.setVisibility(View.GONE);
		}
		
		btDel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!isClickBtdel){
				listAdapter.setShowBtdel(true);
				listAdapter.notifyDataSetChanged();
				isClickBtdel = true;
				}else{
				IDS = "";	
				// Example: if the rows with ids 5 and 8 are checked, IDS becomes "5,8,", and the
				// substring below trims the trailing comma to "5,8".
				if(dataList.size()>0){
					for(NewsContent addr: dataList){
						if(addr.isCheck()){
							IDS += addr.getId()+",";
						}
					}
				}
				if(!TextUtils.isEmpty(IDS)){
					IDS=IDS.substring(0, IDS.length()-1);
					showExitGameAlert("您确定删除吗？",true,"10");
				}else{
					listAdapter.setShowBtdel(false);
					listAdapter.notifyDataSetChanged();
					isClickBtdel = false;
				}
				}
			}
			
		});

	}
	/**
	 * 显示DIALOG
	 */
	private void Show_ProgressDialog(String message) {
		// An earlier dialog still showing is closed before the field takes the new one. Cancelling
		// the dialog cancels whichever GET or POST is pending.
		disPro();
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		mProccessDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (oNet!=null)
					oNet.cancelRequest();
				if(oNetPost!=null)
					oNetPost.cancelRequest();
			}
		});
	}

	/**
	 * 关闭dialog
	 */
	private void disPro() {
		// Only dismisses the dialog. The field keeps the old dialog until Show_ProgressDialog
		// replaces it.
		if (null != mProccessDialog) {
			mProccessDialog.dismiss();
		}
	}
	
	
	/**
	 * 获取消息轮廓
	 * @param f 0:获取最新 1：拉取更多历史消息
	 * @param id
	 */
	public void requestCount(String f,String id)
	{
		// Sends nothing, and so gets no callback, when there is no security key. Callers set strf
		// themselves. Example: f "1" with id "42" gives url_service + "?f=1&id=42" under service
		// id "9".
		if(!TextUtils.isEmpty(AppInfo.security_key))
		{
    		String strUrl = AppInfo.url_service+"?f="+f+"&id="+id;
			oNet= new NetGet(strUrl,AppInfo.terminal_code,"9",AppInfo.security_key);
			oNet.setListener(this);
			oNet.requestData(this);
		}
	}
	
	/**
	 * 删除消息
	 * @param id
	 */
	public void requestDel(String id)
	{
		if(!TextUtils.isEmpty(AppInfo.security_key))
		{
    		// id may be the comma list from IDS. The success reply removes the rows that are
    		// checked at that moment, not the ids the server returns.
    		String strUrl = AppInfo.url_service+"?id="+id;
			oNet= new NetGet(strUrl,AppInfo.terminal_code,"10",AppInfo.security_key);
			Show_ProgressDialog("正在删除消息，请等待...");
			oNet.setListener(this);
			oNet.requestData(this);
		}
	}
	
	/**
	 * 对预约取车发送同意或者拒绝
	 * @param msgId
	 * @param Flag
	 */
	public void requestAgreeAndUnagree(String msgId,String Flag)
	{
		if(!TextUtils.isEmpty(AppInfo.security_key))
		{
    		// Flag "0" is sent for agree and "1" for decline, matching the intIsAgreeOrUnagree
    		// values set by the click handlers.
    		String strUrl = AppInfo.url_service+"?msgId="+msgId+"&Flag="+Flag;
			oNet= new NetGet(strUrl,AppInfo.terminal_code,"26",AppInfo.security_key);
			Show_ProgressDialog("正在发送");
			oNet.setListener(this);
			oNet.requestData(this);
		}
	}
	
	
	/**
	 * 对to car 发送车辆信息
	 * @param des
	 * @param vin
	 */
	private void toSendTocarMsg(String des,String vin){
		// JSONObject.put throws only for a null key or a non-finite number, so the empty catch
		// does not fire for these two string fields.
		JSONObject json = new JSONObject();
		try {
			json.put("Description", des);
			json.put("vin", vin);
		} catch (JSONException e) {
		}
		// The JSON text is appended to the query as it stands. Unlike the GET requests, this one
		// does not check security_key before sending.
		String strUrl = AppInfo.url_service+"?"+json.toString();
		oNetPost = new NetPost(strUrl, AppInfo.terminal_code, "27", AppInfo.security_key);
		Log.i("URL+++++++++++",strUrl);
		oNetPost.setListener(News.this);
		oNetPost.requestData(News.this);
		Show_ProgressDialog("正在发送...");
	}
	
	
	private String strHours = "";
	private String strMinutes = "";
	
	/**
	 * Stops both pull indicators and stamps the refresh time with zero-padded hours and minutes,
	 * so 9:05 becomes "09:05".
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		Date date = new Date();
		if (date.getHours() < 10)
			strHours = "0" + date.getHours();
		else
			strHours = String.valueOf(date.getHours());
		if (date.getMinutes() < 10)
			strMinutes = "0" + date.getMinutes();
		else
			strMinutes = String.valueOf(date.getMinutes());
		String strStartTime = strHours + ":" + strMinutes;
		mListView.setRefreshTime(strStartTime);
	}

	/**
	 * Both pull callbacks do nothing. List requests are issued from toRequest and from the
	 * broadcast receiver.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Draws rows straight from the outer dataList. The ImageView fields are rebound on every
	 * getView, so they only ever hold the views of the row drawn last.
	 */
	class ListAdapter extends BaseAdapter {
		ImageView iamgeShare = null;
		ImageView iamgeSendToCar = null;
		ImageView iamgeMap = null;
		ImageView iamgeSharePostion = null;
		ImageView iamgeSendToCarPostion = null;
		
		private boolean showBtdel = false;
		
		public ListAdapter() {
			// Replaces dataList, so building a second adapter starts from an empty list.
			dataList = new ArrayList<NewsContent>();
		}
		
		public boolean isShowBtdel() {
			return showBtdel;
		}

		public void setShowBtdel(boolean showBtdel) {
			this.showBtdel = showBtdel;
		}

		/**
		 * A new batch keeps its server order and goes in front of the existing rows. Example:
		 * [7,6] plus a new [9,8] gives [9,8,7,6]. An older batch goes at the end instead.
		 */
		public void addData(List<NewsContent> newData, boolean isNew) {
			if (isNew)
				dataList.addAll(0, newData);
			else
				dataList.addAll(dataList.size(), newData);
			if(dataList.size()>0){
				Message msg = new Message();
				msg.what = what_del_show;
				handler.sendMessage(msg);
			}
		}

		@Override
		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the NewsContent. Callers look rows up in dataList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The listeners below capture p, so each click acts on the row position that was bound
			// when the view was drawn.
			final int p = position;
			if (convertView == null) {
				LinearLayout linearLayout = (LinearLayout) LayoutInflater
						.from(News.this.getApplicationContext()).inflate(
								R.layout.news_item, null);
				convertView = linearLayout;
			}
			LinearLayout layBAll = (LinearLayout)convertView.findViewById(R.id.layBAll);
			LinearLayout laymap = (LinearLayout)convertView.findViewById(R.id.laymap);
			LinearLayout layPostion = (LinearLayout)convertView.findViewById(R.id.layPostion);
			LinearLayout layFriends = (LinearLayout)convertView.findViewById(R.id.layFriends);
			// Recycled views keep the visibility of their earlier row, so all four blocks are
			// hidden first and the type chain below opens only the ones needed.
			layBAll.setVisibility(View.GONE);
			laymap.setVisibility(View.GONE);
			layPostion.setVisibility(View.GONE);
			layFriends.setVisibility(View.GONE);
			ImageButton button = (ImageButton) convertView.findViewById(R.id.txtcolor);
			TextView txttitle = (TextView) convertView.findViewById(R.id.txttitle);
			TextView txtct = (TextView) convertView.findViewById(R.id.txtct);
			TextView txttime = (TextView) convertView.findViewById(R.id.time);
			TextView txtread = (TextView) convertView.findViewById(R.id.txtread);
			Button btdel = (Button)convertView.findViewById(R.id.floating_button);
			
			iamgeMap = (ImageView)convertView.findViewById(R.id.iamgeMap);
			iamgeSharePostion = (ImageView)convertView.findViewById(R.id.iamgeSharePostion);
			iamgeSendToCarPostion = (ImageView)convertView.findViewById(R.id.iamgeSendToCarPostion);
			// The enabled state comes from AppInfo.vinIsSendtoCar and is the same for every row.
			if(AppInfo.vinIsSendtoCar(News.this.ctx)){
				iamgeSendToCarPostion.setImageResource(R.drawable.pic_sendtocar_normal);
				iamgeSendToCarPostion.setEnabled(true);
			}else{
				iamgeSendToCarPostion.setImageResource(R.drawable.pic_sendtocar);
				iamgeSendToCarPostion.setEnabled(false);
			}
			
			TextView iamgeAgree = (TextView)convertView.findViewById(R.id.iamgeAgree);
			TextView iamgeUnAgree = (TextView)convertView.findViewById(R.id.iamgeUnAgree);
			
			iamgeMap.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent oIntent = new Intent();
					oIntent.putExtra("url", dataList.get(p).getMapurl());
					oIntent.putExtra("Type", "Nesws");
					oIntent.setClass(News.this,NewsWeb.class);
					News.this.startActivity(oIntent);
				}
				
			});
			
			iamgeAgree.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Records the row and the choice. The service 26 reply uses them to rewrite
					// that row.
					requestAgreeAndUnagree(dataList.get(p).getId(),"0");
					intPos = p;
					intIsAgreeOrUnagree =0;
				}
				
			});
			
			iamgeUnAgree.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					requestAgreeAndUnagree(dataList.get(p).getId(),"1");
					intPos = p;
					intIsAgreeOrUnagree =1;
				}
				
			});
			
			iamgeSharePostion.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					try {
						Intent oIntent = new Intent();
						String desc = "";
						String pos = "";
						if(!TextUtils.isEmpty(dataList.get(p).getContent()))
						{
							// Content is expected as text followed by a point in brackets.
							// Example: "text[xyz]tail" gives Description "text" and Point "xyz".
							// Content with no '[' makes _desc[1] throw, and the catch shows the
							// alert. Empty content sends two empty strings.
							String[] _desc = dataList.get(p).getContent().split("\\[");
							desc = _desc[0];
							String[] _pos = _desc[1].split("\\]");
							pos = _pos[0];
						}
						oIntent.putExtra("Description", desc);
						oIntent.putExtra("MapURL", dataList.get(p).getMapurl());
						oIntent.putExtra("Point", pos);
						oIntent.setClass(News.this,PosShare.class);
						News.this.startActivity(oIntent);
					} catch (Exception e) {
						showExitGameAlert("数据有误，不能分享！",false,"");
					}
				}
				
			});
			
			iamgeSendToCarPostion.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {					
					// Nothing is sent here. The row is remembered, and the send happens when the
					// user presses OK in the dialog of type "27".
					showExitGameAlert("您确定Send to car吗？",true,"27");
					sendtocarpos = p;
				}
				
			});
			
			
			// The check button shows only in selection mode. Its background reflects the row's
			// check flag either way.
			if(!showBtdel){
				btdel.setVisibility(View.GONE);
			}else{
				btdel.setVisibility(View.VISIBLE);
			}

			if(dataList.get(p).isCheck()){
				btdel.setBackgroundResource(R.drawable.btn_xuanzhong_sel);
			}else{
				btdel.setBackgroundResource(R.drawable.btn_xuanzhong);
			}
			
			// Types not matched below keep all four blocks hidden from the reset above. Only types
			// 5, 9, 10 and 13 leave the action block visible. Type 17 hides it again on its last
			// line.
			if (dataList != null && dataList.size() > 0) {
				//Type 0、没有推送 1、车主发起车辆位置分享/接收到朋友分享 2、朋友位置分享 3、朋友接受位置分享请求 4、车主联系人关系变更通知 5、车主基本信息变更通知 6、远程控制下发通知 7、远控延时下发通知  8、远控提醒通知  9、车主注册通知  10、系统通知 11、我发起预约取车请求 12、车主接受预约取车请求 13、车主修改预约取车请求 14、车主取消预约取车请求 15、拒绝预约取车请求 16、删除预约取车 17、预约取车完成
				if("1".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("2".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("3".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("4".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("5".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.VISIBLE);
					laymap.setVisibility(View.GONE);
					layPostion.setVisibility(View.VISIBLE);
					layFriends.setVisibility(View.GONE);
				}else if("6".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
					laymap.setVisibility(View.GONE);
					layPostion.setVisibility(View.GONE);
					layFriends.setVisibility(View.GONE);
				}else if("7".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("8".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("9".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.VISIBLE);
					laymap.setVisibility(View.GONE);
					layPostion.setVisibility(View.VISIBLE);
					layFriends.setVisibility(View.GONE);
				}else if("10".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.VISIBLE);
					laymap.setVisibility(View.GONE);
					layPostion.setVisibility(View.VISIBLE);
					layFriends.setVisibility(View.GONE);
				}else if("11".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("12".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("13".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.VISIBLE);
					laymap.setVisibility(View.GONE);
					layPostion.setVisibility(View.GONE);
					layFriends.setVisibility(View.VISIBLE);
					iamgeAgree.setVisibility(View.VISIBLE);
					iamgeUnAgree.setVisibility(View.VISIBLE);
				}else if("14".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("15".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("16".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}else if("17".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.VISIBLE);
					laymap.setVisibility(View.GONE);
					layPostion.setVisibility(View.GONE);
					layFriends.setVisibility(View.VISIBLE);
					iamgeAgree.setVisibility(View.GONE);
					iamgeUnAgree.setVisibility(View.GONE);
					layBAll.setVisibility(View.GONE);
				}else if("18".equals(dataList.get(position).getType()))
				{
					layBAll.setVisibility(View.GONE);
				}
				
				// Only "0" shows the unread label. An empty value or any other value hides it.
				if(!TextUtils.isEmpty(dataList.get(position).getRead()))
				{
					if("0".equals(dataList.get(position).getRead()))
					{
						txtread.setVisibility(View.VISIBLE);
						txtread.setText("（未读）");
					}else{
						txtread.setVisibility(View.GONE);
					}
				}else{
					txtread.setVisibility(View.GONE);
				}
				txttitle.setText(dataList.get(position).getTitle());
				txttime.setText(dataList.get(position).getTime());
				String ct = "";
				// For types 9 and 10 the text shows From followed by the content before the first
				// '['. Example: From "A" with content "hi[x]" shows "Ahi". Empty content leaves ct
				// as "".
				if("9".equals(dataList.get(position).getType()) || "10".equals(dataList.get(position).getType()))
				{
					if(!TextUtils.isEmpty(dataList.get(p).getContent()))
					{
						String[] _desc = dataList.get(p).getContent().split("\\[");
						ct = dataList.get(position).getFrom()+ _desc[0];
					}
				}else
					ct =  dataList.get(position).getContent();
				txtct.setText(ct+"\n");
			}
			
			// Toggles the check flag and redraws the whole list so the background updates.
			btdel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					if(dataList.get(p).isCheck()){
						dataList.get(p).setCheck(false);
					}else{
						dataList.get(p).setCheck(true);
					}
					listAdapter.notifyDataSetChanged();
				}
			});
			
			// A tap marks the row as read only in memory, with no server call. In selection mode
			// it also toggles the check flag, like the check button.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dataList.get(p).setRead("1");
					if(showBtdel){
						if(dataList.get(p).isCheck()){
							dataList.get(p).setCheck(false);
						}else{
							dataList.get(p).setCheck(true);
						}
					}
					listAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}

	}

	
	/**
	 * The first back press sets isExit, shows the toast and schedules mHandler2 to clear the flag
	 * after 2000 ms. A second press inside that window goes to the home screen and ends the
	 * process.
	 */
	public void exit() {
		if (!isExit) {
			
			isExit = true;
			initToast();
			mHandler2.sendEmptyMessageDelayed(0, 2000);
			
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);  
			intent.addCategory(Intent.CATEGORY_HOME);  
			startActivity(intent);  
			System.exit(0);
		}

	}
	private boolean isExit = false;
	@SuppressLint("HandlerLeak")
	Handler mHandler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
	
	/**
	 * Builds a long-duration toast from the custom toast_view layout.
	 */
	private void initToast() {
				LayoutInflater inflaterStart = getLayoutInflater();//调用Activity的getLayoutInflater()  
				View toastRoot = inflaterStart.inflate(R.layout.toast_view, null);  
				TextView msgStart = (TextView) toastRoot.findViewById(R.id.message); 
				msgStart.setText("再按一次退出程序");  
				Toast toastStart = new Toast(this);  
				toastStart.setDuration(Toast.LENGTH_LONG);// 设置Toast显示事件长度  
				toastStart.setView(toastRoot);//设置Toast视图  
				toastStart.show();//显示Toast 
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here. Every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下的如果是返回键

	         exit();
	         return true;

	        }
		    return super.onKeyDown(keyCode, event);
	}
	/**
	 * 根据新旧需求重新获取数据
	 * 
	 * @param neworold
	 *            新为0 旧为1
	 * @param id
	 *            传入ID号，如果ID等于""表示需要全部数据
	 */
	@Override
	public void toRequest(String neworold, String id) {
		System.out.println("===================请求==================");
		// "0" asks for messages newer than the top row, and "1" asks for messages older than the
		// bottom row. With no rows, both send an empty id. The id parameter is only printed. Any
		// other value does nothing.
		if ("0".equals(neworold)) {
			
			if(dataList!=null && dataList.size()>0)
			{
				String id1 = dataList.get(0).getId();
				requestCount("0",id1);
				System.out.println("NewID请求:" + id1);
				strf = "0";
			}else{
				requestCount("0","");
				strf = "0";
				System.out.println("NewFirstID请求:" + id);
			}
			// Only the newest-request path broadcasts the tip action, and neither path shows the
			// progress dialog.
			sendBroadcast(new Intent(AppInfo.ACTION_NEWS_TIP));
		} else if ("1".equals(neworold)) {
			
			if(dataList!=null && dataList.size()>0)
			{
				String id1 = dataList.get(dataList.size() - 1).getId();
				requestCount("1",id1);
				System.out.println("OldID请求:" + id1);
				strf = "1";
			}else{
				requestCount("1","");
				System.out.println("OldFirstID请求:" + id);
				strf = "1";
			}
		}
	}

	@Override
	public void onCancel() {
		disPro();
	}

	/**
	 * Stops both pull indicators so a pending refresh or load-more spinner does not stay on
	 * screen.
	 */
	@Override
	public void onError() {
		disPro();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		showExitGameAlert("网络连接失败，请检查网络!",false,"");
	}

	@SuppressWarnings("unused")
	@Override
	public void onFinish(byte[] data, String code,String sid) {
		disPro();
		// sid and code carry their value after the first colon. A limit of -1 keeps a trailing
		// empty part, so "a:" yields ["a",""] and the empty checks below catch it.
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);

		if(!TextUtils.isEmpty(_sid[1]))
		{
			//获取数据   9
			if("9".equals(_sid[1].trim()))
			{
				if(!TextUtils.isEmpty(_code[1]))
				{
					if("0200".equals(_code[1].trim()))
					{
						if (data != null) {
							try {
								String soap = new String(data);
								Log.i("Reult%%%%%%%%%%%%%:", soap);
								List<NewsContent> lstNews = null;
								if (null == lstNews) {
									lstNews = new ArrayList<NewsContent>();
								}
								lstNews.clear();
								JSONObject reader = new JSONObject(soap);
								// Each message needs all nine string keys. getString throws for a
								// missing key, which drops the whole batch and shows the failure
								// alert.
								JSONArray numberList = reader.getJSONArray("Messages");
								int sum = numberList.length();
								for (int i = 0; i < sum; i++) {
									NewsContent news = new NewsContent();
									news.setId(numberList.getJSONObject(i).getString("ID"));
									news.setTitle(numberList.getJSONObject(i).getString("Title"));
									news.setType(numberList.getJSONObject(i).getString("Type"));
									news.setFrom(numberList.getJSONObject(i).getString("From"));
									news.setTime(numberList.getJSONObject(i).getString("Time"));
									news.setMapurl(numberList.getJSONObject(i).getString("MapURL"));
									news.setContent(numberList.getJSONObject(i).getString("Content"));
									news.setState(numberList.getJSONObject(i).getString("State"));
									news.setRead(numberList.getJSONObject(i).getString("Read"));
									lstNews.add(news);
								}
								if (listAdapter == null) {
									listAdapter = new ListAdapter();
									mListView.setAdapter(listAdapter);
								}
								// A newest batch is prepended and stamped by onLoad. An empty
								// older batch turns off pull-load, since nothing older remains. A
								// non-empty older batch is appended.
								boolean isnew = false;
								if ("0".equals(strf)) {
									isnew = true;
									listAdapter.addData(lstNews, isnew);
									onLoad();
								} else {
									isnew = false;
									if (lstNews.size() == 0) {
										mListView.setPullLoadEnable(false);
									} else {
										listAdapter.addData(lstNews, isnew);
										mListView.stopLoadMore();
									}
								}
								listAdapter.notifyDataSetChanged();
							} catch (JSONException e) {
								mListView.stopRefresh();
								mListView.stopLoadMore();
								showExitGameAlert("获取消息失败！",false,"");
							}
						}
					}else if("0204".equals(_code[1].trim()))
					{
						mListView.stopRefresh();
						mListView.stopLoadMore();
						if(!"0".equals(strf))
							mListView.setPullLoadEnable(false);
					}else if("0400".equals(_code[1].trim()))
					{
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("请求参数格式或参数内容错误！",false,"");
					}else if("0404".equals(_code[1].trim()))
					{
						mListView.stopRefresh();
						mListView.stopLoadMore();
						// Dialog type "tologin" makes the OK button open Login through
						// startActivityForResult with request code 1.
						showExitGameAlert("用户登录已超时，需要重新登录！",false,"tologin");
					}else if("0500".equals(_code[1].trim()))
					{
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("服务器内部错误！",false,"");
					}else if("0402".equals(_code[1].trim()))
					{
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("用户身份验证错误！",false,"");
					}else if("0403".equals(_code[1].trim())){
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("用户已经欠费，无法使用服务！",false,"");
					}else if("0405".equals(_code[1].trim())){
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("验证码错误！",false,"");
					}else if("0406".equals(_code[1].trim())){
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("机器码错误！",false,"");
					}
				}else{
					mListView.stopRefresh();
					mListView.stopLoadMore();
					showExitGameAlert("获取消息失败！",false,"");
				}
				
			}else if("10".equals(_sid[1].trim())){
				if(!TextUtils.isEmpty(_code[1].trim()))
				{
					if("0200".equals(_code[1].trim()))
					{
						if(dataList.size()>0){
						// Walks from the end so that removing a row does not shift rows not yet
						// visited. Example: with rows 1 and 3 checked out of 5, row 3 is removed
						// first, then row 1.
						for(int i=dataList.size()-1;i>=0;i--)
						{
							if(dataList.get(i).isCheck()){
								dataList.remove(i);
							}
						}
						}
						listAdapter.notifyDataSetChanged();						
					}else if("0204".equals(_code[1].trim()))
					{
						showExitGameAlert("服务器处理了请求，但没有得到结果！",false,"");
					}else if("0400".equals(_code[1].trim()))
					{
						showExitGameAlert("请求参数格式或参数内容错误！",false,"");
					}else if("0404".equals(_code[1].trim()))
					{
						showExitGameAlert("用户登录已超时，需要重新登录！",false,"tologin");
					}else if("0500".equals(_code[1].trim()))
					{
						showExitGameAlert("服务器内部错误！",false,"");
					}else if("0204".equals(_code[1].trim()))
					{
						showExitGameAlert("服务器处理了请求，但没有得到结果！",false,"");
					}else if("0402".equals(_code[1].trim()))
					{
						showExitGameAlert("用户身份验证错误！",false,"");
					}else if("0403".equals(_code[1].trim())){
						showExitGameAlert("用户已经欠费，无法使用服务！",false,"");
					}else if("0405".equals(_code[1].trim())){
						showExitGameAlert("验证码错误！",false,"");
					}else if("0406".equals(_code[1].trim())){
						showExitGameAlert("机器码错误！",false,"");
					}
				}
			}else if("26".equals(_sid[1].trim())){
				if(!TextUtils.isEmpty(_code[1].trim()))
				{
					if("0200".equals(_code[1].trim()))
					{
						if(dataList.size()>0){
							// intPos is a position, so it addresses whatever row sits at that
							// index when the reply arrives. Setting type "17" makes getView hide
							// the agree and decline block for that row.
							NewsContent content = dataList.get(intPos);
							content.setType("17");
							String strc = dataList.get(intPos).getContent();
							if(intIsAgreeOrUnagree==0){
								content.setContent("您已同意"+strc);
							}else{
								content.setContent("您已拒绝"+strc);
							}
						}
						listAdapter.notifyDataSetChanged();						
					}else if("0204".equals(_code[1].trim()))
					{
						showExitGameAlert("服务器处理了请求，但没有得到结果！",false,"");
					}else if("0400".equals(_code[1].trim()))
					{
						showExitGameAlert("请求参数格式或参数内容错误！",false,"");
					}else if("0404".equals(_code[1].trim()))
					{
						showExitGameAlert("用户登录已超时，需要重新登录！",false,"tologin");
					}else if("0500".equals(_code[1].trim()))
					{
						showExitGameAlert("服务器内部错误！",false,"");
					}else if("0204".equals(_code[1].trim()))
					{
						showExitGameAlert("服务器处理了请求，但没有得到结果！",false,"");
					}else if("0402".equals(_code[1].trim()))
					{
						showExitGameAlert("用户身份验证错误！",false,"");
					}else if("0403".equals(_code[1].trim())){
						showExitGameAlert("用户已经欠费，无法使用服务！",false,"");
					}else if("0405".equals(_code[1].trim())){
						showExitGameAlert("验证码错误！",false,"");
					}else if("0406".equals(_code[1].trim())){
						showExitGameAlert("机器码错误！",false,"");
					}
				}
			}else if("27".equals(_sid[1].trim())){
				if(!TextUtils.isEmpty(_code[1]))
				{
					if("0200".equals(_code[1].trim()))
					{
						showExitGameAlert("发送成功！",false,"");
					}else if("0204".equals(_code[1].trim()))
					{
						showExitGameAlert("服务器处理了请求，但没有得到结果！",false,"");
					}else if("0400".equals(_code[1].trim()))
					{
						showExitGameAlert("请求参数格式或参数内容错误！",false,"");
					}else if("0404".equals(_code[1].trim()))
					{
						showExitGameAlert("用户登录已超时，需要重新登录！",false,"tologin");
					}else if("0500".equals(_code[1].trim()))
					{
						showExitGameAlert("服务器内部错误！",false,"");
					}else if("0402".equals(_code[1].trim()))
					{
						showExitGameAlert("用户身份验证错误！",false,"");
					}else if("0403".equals(_code[1].trim())){
						showExitGameAlert("用户已经欠费，无法使用服务！",false,"");
					}else if("0405".equals(_code[1].trim())){
						showExitGameAlert("验证码错误！",false,"");
					}else if("0406".equals(_code[1].trim())){
						showExitGameAlert("机器码错误！",false,"");
					}
				}else{
					// An empty code for service 27 is treated as a failed send. Other services
					// ignore an empty code.
					showExitGameAlert("发送失败！",false,"");
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==what_del_show)
			{
				btDel.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 信息确定对话框
	 * 
	 * @param msg
	 */
	private void showExitGameAlert(String msg,boolean isShow,final String type) {
		// The dialog appears only while this activity is on top, according to
		// AppInfo.isTopActivity. Otherwise the message is dropped.
		if(AppInfo.isTopActivity(ctx, getClass().getName()))
		{
	        final AlertDialog dlg = new AlertDialog.Builder(this).create();
	        // AlertDialog installs its own content when first shown, so the custom layout is set
	        // on the window after show().
	        dlg.show();
	        dlg.setCancelable(false);
	        Window window = dlg.getWindow();
	        window.setContentView(R.layout.dialog_show_yes_no);
	        RelativeLayout relayout = (RelativeLayout)window.findViewById(R.id.relayout);
	        Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
	        BitmapDrawable bg = new BitmapDrawable(bm);
	        relayout.setBackgroundDrawable(bg);
	        TextView txtMsg = (TextView)window.findViewById(R.id.txtMsg);
	        txtMsg.setText(msg);
	        Button ok = (Button)window.findViewById(R.id.btOk);
	        ok.setOnClickListener(new OnClickListener(){
	        	
				@Override
				public void onClick(View v) {
					// type selects the OK action: "keydown" goes home and exits, "tologin" opens
					// Login, "10" deletes IDS and "27" sends row sendtocarpos. Any other value
					// only dismisses the dialog.
					if("keydown".equals(type))
					{
						dlg.dismiss();
						Intent startMain = new Intent(Intent.ACTION_MAIN); 
						startMain.addCategory(Intent.CATEGORY_HOME); 
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						News.this.startActivity(startMain); 
						System.exit(0);
					}else if("tologin".equals(type)){
						dlg.dismiss();
						Intent oIntent = new Intent();
						oIntent.setClass(News.this, Login.class);
						News.this.startActivityForResult(oIntent, 1);
					}else if("10".equals(type)){
						dlg.dismiss();
						requestDel(IDS);
					}else if("27".equals(type)){
						dlg.dismiss();
						toSendTocarMsg(dataList.get(sendtocarpos).getContent(),AppInfo.getSim(ctx));
					}else{
						dlg.dismiss();
					}
				}
	        	
	        });
	        Button cancel = (Button)window.findViewById(R.id.btCancel);
	        // isShow decides whether a cancel button appears next to OK.
	        if(isShow)
	        cancel.setVisibility(View.VISIBLE);
	        else
	        cancel.setVisibility(View.GONE);
	        cancel.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					dlg.dismiss();	
				}
				
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the GET and the POST started last, then drops the receiver registered in
		// onCreate.
		if(oNet!=null)
			oNet.cancelRequest();
		if(oNetPost!=null)
			oNetPost.cancelRequest();
		this.unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	
}
