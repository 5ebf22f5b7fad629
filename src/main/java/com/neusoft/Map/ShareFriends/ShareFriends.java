/*
 * Shows the user's car friends, fetched from the app service, lets the user tick some of them, and
 * sends them a shared point with a description and reason taken from the launching intent. The
 * friend list is requested when the screen opens. The reply reaches onFinish, which routes on the
 * service code in sid: "7" fills the adapter and "15" confirms the share. The Send button joins
 * the ticked friend IDs into ids, and the confirmation dialog's OK button then posts them. The
 * adapter owns dataList, which both the row toggles and the Send handler read; every request
 * replaces mProccessDialog with a new progress dialog.
 */
package com.neusoft.Map.ShareFriends;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;
import com.neusoft.utils.NetPost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 分享给车友
 */
public class ShareFriends extends BaseActivity implements NetListener {

	/**
	 * Kept as fields so that cancelling the progress dialog and onDestroy can cancel whichever
	 * request is still held.
	 */
	private NetGet oNet;
	private NetPost oNetPost;

	private Context ctx;
	private LinearLayout lay00;
	
	private TextView txttitle;
	private Button btBack;
	private Button btSend;
	private ListView listView;
	private ListAdapter listAdapter;

	public final int ACTIVITY_ADDRFRIENDS = 9;
	public final int ACTIVITY_CARFRIENDS = 8;

	/**
	 * Null until ListAdapter is constructed, which replaces it with an empty list; the Send
	 * handler treats null or empty as having no friends to share with.
	 */
	private List<FriendsInfo> dataList = null;

	/**
	 * Replaced on every Show_ProgressDialog call, so disPro only dismisses the most recent dialog.
	 */
	private ProgressDialog mProccessDialog = null;

	/**
	 * Comma-separated IDs of the ticked friends, rebuilt on each Send tap and read later when OK
	 * is tapped in the confirmation dialog.
	 */
	private String ids ="";

	/**
	 * Filled from intent extras in onCreate; each is null if the caller did not supply that extra.
	 */
	private String strPoint = null;
	private String strAddr = null;
	private String strReason = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);
		
		ctx = this;
		lay00 = (LinearLayout) findViewById(R.id.lay00);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		
		txttitle = (TextView) findViewById(R.id.txttitle);
		txttitle.setText("车友");
		
		Intent oIntent = getIntent();
		strAddr = oIntent.getStringExtra("Description");
		strReason = oIntent.getStringExtra("Reason");
		strPoint = oIntent.getStringExtra("Point");

		btBack = (Button) findViewById(R.id.btBack);
		btSend = (Button) findViewById(R.id.btSend);
		listView = (ListView) findViewById(R.id.listView1);

		btBack.setOnClickListener(onClickListener);
		btSend.setOnClickListener(onClickListener);

		// The request starts as soon as the screen is built; the list stays empty until onFinish
		// handles the "7" reply.
		toQueryCarFriends();

	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btSend) {
				//获取勾选车友的ID
				ids = "";
				if (dataList != null && dataList.size() > 0) {
					for (FriendsInfo addr : dataList) {
						if(addr != null) {
							// A null flag counts as unticked, the same rule the row toggles use.
							if(addr.getIsChecked() != null && addr.getIsChecked()) {
								ids = ids + addr.getFriendID() + ",";
							}
						}
					}
					if(TextUtils.isEmpty(ids)) {
						showExitGameAlert("请勾选车友进行分享!", false,"");
					} else {
						// Drops the trailing comma, for example "12,34," becomes "12,34".
						ids = ids.substring(0, ids.length() - 1);
						// Type "8" makes the OK button call toSharePoint with the current ids.
						showExitGameAlert("是否确认发送？", true,"8");
					}
				} else {
					showExitGameAlert("您没有车友进行分享!", false,"");
				}
			}
			if (v.getId() == R.id.btBack) {
				finish();
			}
		}
	};

	/**
	 * Sends a GET with service code "7"; the same code comes back in onFinish's sid and selects
	 * the friend-list parsing branch.
	 */
	private void toQueryCarFriends() {
		String strUrl = AppInfo.url_service;
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "7",
				AppInfo.security_key);
		oNet.setListener(this);
		oNet.requestData(this);
		Show_ProgressDialog("正在获取车友，请等待...");

		mProccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
	}

	/**
	 * Suffixes the description with the point in brackets, for example "Station" and "123,45" give
	 * "Station[123,45]". The JSON text is appended to the service URL as its query and sent with
	 * service code "15". A JSONException is swallowed, so the request still goes out with whatever
	 * keys were set.
	 */
	private void toSharePoint(String Description, String FriendID,String pos) {
		JSONObject json = new JSONObject();
		try {
			json.put("Description", Description+"["+pos+"]");
			json.put("FriendID", FriendID);
			json.put("Reason", strReason);
		} catch (JSONException e) {
		}

		String strUrl = AppInfo.url_service + "?" + json;
		System.out.print(strUrl);
		oNetPost = new NetPost(strUrl, AppInfo.terminal_code, "15",
				AppInfo.security_key);

		Show_ProgressDialog("正在发送给车友...");
		oNetPost.setListener(this);
		oNetPost.requestData(this);

	}

	/**
	 * The cancel listener cancels both requests if they exist, because this one dialog is used
	 * while either request is pending.
	 */
	private void Show_ProgressDialog(String message) {
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		mProccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (oNet != null) {
					oNet.cancelRequest();
				}
				if (oNetPost != null) {
					oNetPost.cancelRequest();
				}
			}
		});
	}

	@Override
	public void onCancel() {
		disPro();
	}

	@Override
	public void onError() {
		disPro();
		showExitGameAlert("网络连接失败，请检查网络!", false,"");
	}

	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		disPro();
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);
		if (TextUtils.isEmpty(_sid[1])) {
			messsage();
			return;
		}
		if (TextUtils.isEmpty(_code[1])) {
			showExitGameAlert("请求失败！", false,"");
			return;
		}

		// "0200" is the only code that leads to parsing or success; the other codes below each map
		// to a fixed message.
		if ("0200".equals(_code[1].trim())) {
			// 正常返回结果
			if ("7".equals(_sid[1].trim())) {
				if (ozData != null) {
					String soap = new String(ozData);
					List<FriendsInfo> lstFriends = null;
					try {
						// lstFriends is always null at this point, so every reply builds a fresh
						// list.
						if (lstFriends == null)
							lstFriends = new ArrayList<FriendsInfo>();
						lstFriends.clear();

						JSONObject jsnobject = new JSONObject(soap);

						JSONArray numberList = jsnobject
								.getJSONArray("FriendInfos");
						// Each entry must carry all five keys. A missing key makes getString
						// throw, which drops the whole list and shows the failure message.
						int sum = numberList.length();
						for (int i = 0; i < sum; i++) {
							FriendsInfo friendsInfo = new FriendsInfo();

							friendsInfo.setFriendID(numberList.getJSONObject(i)
									.getString("FriendID"));
							friendsInfo.setNickName(numberList.getJSONObject(i)
									.getString("NickName"));
							friendsInfo.setRealName(numberList.getJSONObject(i)
									.getString("RealName"));
							friendsInfo.setMobile(numberList.getJSONObject(i)
									.getString("Mobile"));
							friendsInfo.setSex(numberList.getJSONObject(i)
									.getString("Sex"));

							lstFriends.add(friendsInfo);
						}
					} catch (JSONException e) {
						messsage();
						return;
					}
					// The adapter is created lazily on the first successful reply, and its
					// constructor resets dataList to an empty list.
					if (listAdapter == null) {
						listAdapter = new ListAdapter();
						listView.setAdapter(listAdapter);
					}

					// With isNew false, the parsed friends are appended after any entries already
					// in dataList.
					listAdapter.addData(lstFriends, false);
					// 通知view更新
					listAdapter.notifyDataSetChanged();
				} else {
					messsage();
					return;
				}

			} else if ("15".equals(_sid[1].trim())) {
				
				// The "success" type makes OK set RESULT_OK and close this screen.
				showExitGameAlert("分享成功!", false,"success");

			}
		} else if ("0204".equals(_code[1].trim())) {
			showExitGameAlert("服务器处理了请求，但没有得到结果！", false,"");
		} else if ("0400".equals(_code[1].trim())) {
			showExitGameAlert("请求参数格式或参数内容错误！", false,"");
		} else if ("0500".equals(_code[1].trim())) {
			showExitGameAlert("服务器内部错误！", false,"");
		} else if ("0402".equals(_code[1].trim())) {
			showExitGameAlert("用户身份验证错误！", false,"");
		} else if ("0403".equals(_code[1].trim())) {
			showExitGameAlert("用户已经欠费，无法使用服务！", false,"");
		} else if ("0404".equals(_code[1].trim())) {
			// The "tologin" type makes OK close this screen and open Login.
			showExitGameAlert("用户登录已超时，需要重新登录！", false,"tologin");
		} else if ("0405".equals(_code[1].trim())) {
			showExitGameAlert("验证码错误！", false,"");
		} else if ("0406".equals(_code[1].trim())) {
			showExitGameAlert("机器码错误！", false,"");
		} else {
			showExitGameAlert("请求失败！", false,"");
			return;
		}
	}

	private void messsage() {

		showExitGameAlert("获取数据失败！", false,"");
	}

	// 销毁进度框
	private void disPro() {
		if (mProccessDialog != null) {
			mProccessDialog.dismiss();
		}
	}

	/**
	 * Shows nothing unless AppInfo.isTopActivity reports this activity on top, so a message is
	 * dropped otherwise. isShow controls whether Cancel is visible. type picks the OK action: "8"
	 * sends the share, "tologin" goes to Login, "success" returns RESULT_OK, and any other value
	 * only dismisses the dialog.
	 */
	private void showExitGameAlert(String msg, boolean isShow,final String type) {
		if (AppInfo.isTopActivity(ctx, getClass().getName())) {
			final AlertDialog dlg = new AlertDialog.Builder(ShareFriends.this).create();
			dlg.show();
			// The dialog cannot be dismissed with Back, so the user must tap one of its buttons.
			dlg.setCancelable(false);
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_show_yes_no);
			RelativeLayout relayout = (RelativeLayout) window.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);  
			BitmapDrawable bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			Button ok = (Button) window.findViewById(R.id.btOk);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if("8".equals(type)) {
						// ids and the intent extras are read at tap time, not when the dialog was
						// built.
						toSharePoint(strAddr, ids,strPoint);
						dlg.dismiss();
					} else if("tologin".equals(type)) {
						
						dlg.dismiss();
						ShareFriends.this.finish();
						Intent oIntent = new Intent();
						oIntent.setClass(ShareFriends.this, Login.class);
						ShareFriends.this.startActivityForResult(oIntent,
								ACTIVITY_CARFRIENDS);
					} else if("success".equals(type)) {
						dlg.dismiss();
						setResult(RESULT_OK, null);
						ShareFriends.this.finish();
					} else {
						dlg.dismiss();
					}
				}
			});
			Button cancel = (Button) window.findViewById(R.id.btCancel);
			if (isShow) {
				cancel.setVisibility(View.VISIBLE);
			} else {
				cancel.setVisibility(View.GONE);
			}
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlg.dismiss();
				}
			});
		}
	}

	/**
	 * Draws rows straight from the activity's dataList; constructing an instance replaces that
	 * list with an empty one.
	 */
	class ListAdapter extends BaseAdapter {

		public ListAdapter() {
			dataList = new ArrayList<FriendsInfo>();
		}

		/**
		 * isNew true inserts the new items at the front, and false appends them at the end.
		 */
		public void addData(List<FriendsInfo> newData, boolean isNew) {
			if (isNew) {
				dataList.addAll(0, newData);
			} else {
				dataList.addAll(dataList.size(), newData);
			}
		}

		@Override
		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the FriendsInfo at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LinearLayout linearLayout;
			// Captured for the click listeners; they are set again on every bind, so a recycled
			// row always toggles its current position.
			final int p =position;
			if (convertView == null) {
				linearLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.friends_item, null);
				convertView = linearLayout;
			} else {
				linearLayout = ((LinearLayout) convertView);
			}
			ImageView image = (ImageView) linearLayout.findViewById(R.id.imge);
			TextView txtName = (TextView) linearLayout
					.findViewById(R.id.txtname);
			TextView txtNum = (TextView) linearLayout.findViewById(R.id.txtnum);
			ImageView checkBox = (ImageView) linearLayout.findViewById(R.id.btcheck);
			
			SpannableString msp = new SpannableString(dataList.get(position).getNickName());
			// Colours the whole nickname from index 0 to its length.
			msp.setSpan(new ForegroundColorSpan(Color.rgb(13, 206, 231)), 0, dataList.get(position).getNickName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    
			txtName.setText(msp);
			
			txtNum.setText(dataList.get(position).getMobile());
			
			// Sex "1" uses pic_men, "0" uses pic_women, and any other value, including null, uses
			// pic_moren.
			if ("1".equals(dataList.get(position).getSex())) {
				Bitmap photo_default = BitmapFactory.decodeResource(
						getResources(), R.drawable.pic_men);
				image.setImageBitmap(photo_default);
			} else if ("0".equals(dataList.get(position).getSex())) {
				Bitmap photo_default = BitmapFactory.decodeResource(
						getResources(), R.drawable.pic_women);
				image.setImageBitmap(photo_default);
			} else {
				Bitmap photo_default = BitmapFactory.decodeResource(
						getResources(), R.drawable.pic_moren);
				image.setImageBitmap(photo_default);
			}
			
			// The checkbox background shows the ticked state; a null flag shows as unticked.
			if (dataList.get(position).getIsChecked() != null
					&& dataList.get(position).getIsChecked()) {
				checkBox.setBackgroundResource(R.drawable.btn_xuanzhong_sel);
			} else {
				checkBox.setBackgroundResource(R.drawable.btn_xuanzhong);
			}
			
			// Tapping the checkbox or anywhere on the row flips the flag, with null treated as
			// false so the first tap ticks it. notifyDataSetChanged then rebinds the rows so the
			// icon updates.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dataList.get(p).getIsChecked() != null
							&& dataList.get(p).getIsChecked()) {
						dataList.get(p).setIsChecked(false);
					} else {
						dataList.get(p).setIsChecked(true);
					}
					listAdapter.notifyDataSetChanged();
				}
			});
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dataList.get(p).getIsChecked() != null
							&& dataList.get(p).getIsChecked()) {
						dataList.get(p).setIsChecked(false);
					} else {
						dataList.get(p).setIsChecked(true);
					}
					listAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any request still held before the activity is destroyed.
		if (oNet != null) {
			oNet.cancelRequest();
		}
		if (oNetPost != null) {
			oNetPost.cancelRequest();
		}
		super.onDestroy();
		AppInfo.gc();
	}
}
