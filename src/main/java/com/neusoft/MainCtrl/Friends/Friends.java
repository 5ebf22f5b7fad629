/*
 * Shows the user's car-friend list, lets them add a friend through a search screen and remove one
 * after confirming. Each server call builds a NetGet with a service code ("7" to load the list,
 * "24" to delete, "8" to share a position), keeps it in oNet and gets results back through the
 * NetListener callbacks. onFinish splits the returned code and sid strings and then updates
 * dataList and the adapter. The popup from btSet switches the per-row delete buttons on and off. A
 * row's delete button stores the friend id in del_ids before the confirmation dialog sends the
 * delete request.
 */
package com.neusoft.MainCtrl.Friends;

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
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.Map.ShareFriends.FriendsInfo;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @职责：车友
 */
public class Friends extends BaseActivity implements NetListener {
	private Button btBack;
	/**
	 * Request code used when starting the friend search screen; its result arrives in
	 * onActivityResult.
	 */
	public final int ACTIVITY_ADDRFRIENDS = 9;
	/**
	 * Request code used when the Login screen is started after a session-timeout reply.
	 */
	public final int ACTIVITY_CARFRIENDS = 8;
	private Context ctx;
	private Button btSet;
	private LinearLayout lay00;
	private ListAdapter listAdapter;
	private ListView listView;
	private List<FriendsInfo> dataList;
	private NetGet oNet;
	private TextView txtMsgLabel;
	/**
	 * Passed, together with ids, to toSharePoint only when a dialog of type "8" is confirmed.
	 */
	private String strPoint = null;
	private ProgressDialog mProccessDialog = null;
	private String ids = "";

	/**
	 * Adapter over the outer dataList; its constructor replaces dataList with a new empty list, so
	 * both creation sites check listAdapter for null first to avoid dropping loaded friends.
	 */
	class ListAdapter extends BaseAdapter {
		private boolean showBtdel = false;

		public boolean isShowBtdel() {
			return showBtdel;
		}

		public void setShowBtdel(boolean showBtdel) {
			this.showBtdel = showBtdel;
		}

		public ListAdapter() {
			dataList = new ArrayList<FriendsInfo>();
		}

		/**
		 * isNew true inserts the batch at the front and false appends it; both callers pass false.
		 * Once the list is non-empty, a what_del_show message asks the handler to reveal the
		 * delete entry in the popup.
		 */
		public void addData(List<FriendsInfo> newData, boolean isNew) {
			if (isNew) {
				dataList.addAll(0, newData);
			} else {
				dataList.addAll(dataList.size(), newData);
			}
			if (dataList.size() > 0) {
				Message msg = new Message();
				msg.what = what_del_show;
				handler.sendMessage(msg);
			}

		}

		@Override
		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		/**
		 * Returns the position itself rather than the FriendsInfo, so callers of getItem must
		 * index dataList themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and rebinds every child, including the delete button's
		 * visibility, because a recycled row still holds the state of the row it last showed.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Final copy of the position, captured by the delete listener so it can look up the
			// friend when clicked.
			final int p = position;
			LinearLayout linearLayout;
			if (convertView == null) {
				linearLayout = (LinearLayout) LayoutInflater.from(
						getApplicationContext()).inflate(
						R.layout.friends_item_del_new, null);
				convertView = linearLayout;
			} else {
				linearLayout = (LinearLayout) convertView;
			}
			ImageView image = (ImageView) linearLayout.findViewById(R.id.imge);
			TextView txtName = (TextView) linearLayout.findViewById(R.id.txtname);
			TextView txtNum = (TextView) linearLayout.findViewById(R.id.txtnum);
			ImageView checkBox = (ImageView) linearLayout.findViewById(R.id.btcheck);
			SpannableString msp = new SpannableString(
					dataList.get(position).getNickName());
			// The colour span runs from 0 to the nickname's length, so the whole name is coloured.
			msp.setSpan(new ForegroundColorSpan(Color.rgb(13, 206, 231)), 0,
					dataList.get(position).getNickName()
							.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtName.setText(msp);
			txtNum.setText(dataList.get(position).getMobile());
			// Sex "1" gets the male picture and "0" the female one; any other value, including
			// null, falls through to the default picture.
			if ("1".equals(dataList.get(position).getSex())) {
				Bitmap photo_default = BitmapFactory.decodeResource(
						getResources(), R.drawable.pic_men);
				image.setImageBitmap(photo_default);
			} else if ("0".equals(dataList.get(position)
					.getSex())) {
				Bitmap photo_default = BitmapFactory.decodeResource(
						getResources(), R.drawable.pic_women);
				image.setImageBitmap(photo_default);
			} else {
				Bitmap photo_default = BitmapFactory.decodeResource(
						getResources(), R.drawable.pic_moren);
				image.setImageBitmap(photo_default);
			}
			// Driven by showBtdel, which the popup's lDel entry toggles through isClickBtdel.
			if (!showBtdel) {
				checkBox.setVisibility(View.GONE);
			} else {
				checkBox.setVisibility(View.VISIBLE);
			}
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id is kept in a field because the request is sent later, from the
					// dialog's OK button (type "24" calls requestDel(del_ids)).
					del_ids = dataList.get(p).getFriendID();
					showExitGameAlert("您确定解除好友关系吗？", true, "24");
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			return convertView;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_add_view);
		ctx = this;
		lay00 = (LinearLayout) findViewById(R.id.lay00);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		btBack = (Button) findViewById(R.id.btBack);
		btSet = (Button) findViewById(R.id.btSet);
		listView = (ListView) findViewById(R.id.listView1);
		btBack.setOnClickListener(onClickListener);
		btSet.setOnClickListener(onClickListener);
		txtMsgLabel = (TextView) findViewById(R.id.txtMsgLabel);
		txtMsgLabel.setText("当前您还没有好友");
		txtMsgLabel.setVisibility(View.GONE);
		toQueryCarFriends();
	}

	/**
	 * Without a security key, shows a parameter error and sends nothing. Otherwise it sends
	 * service "24" with the friend id as hisFriendId, and onFinish's "24" branch removes the
	 * entry.
	 */
	public void requestDel(String id) {
		if (TextUtils.isEmpty(AppInfo.security_key)) {
			disPro();
			showExitGameAlert("请求参数错误!", false, "");
			return;
		}
		String strUrl = AppInfo.url_service + "?hisFriendId=" + id;
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "24",
				AppInfo.security_key);
		oNet.setListener(Friends.this);
		oNet.requestData(Friends.this);
		Show_ProgressDialog("正在解除好友关系");
	}

	private LinearLayout lAdd;
	private LinearLayout lDel;
	private PopupWindow popupwindow;
	/**
	 * Tracks whether row delete buttons are shown; the lDel entry flips it.
	 */
	private boolean isClickBtdel = false;
	private String del_ids = "";
	/**
	 * Builds a new popup each time it is opened. Touching its content dismisses it and clears
	 * popupwindow, so the next btSet click rebuilds it.
	 */
	public void initmPopupWindowView() {
		// 获取自定义布局文件friends_add_view_set的视图
		View customView = getLayoutInflater().inflate(
				R.layout.friends_add_view_set, null, false);
		// 创建PopupWindow实例,宽度和高度自适应内容
		popupwindow = new PopupWindow(customView, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		popupwindow.setAnimationStyle(R.style.AnimationFade);
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		popupwindow.setOutsideTouchable(true);
		customView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return true;
			}
		});
		lAdd = (LinearLayout) customView.findViewById(R.id.lAdd);
		lDel = (LinearLayout) customView.findViewById(R.id.lDel);
		lAdd.setOnClickListener(onClickListener);
		lDel.setOnClickListener(onClickListener);
	}
	/**
	 * One listener shared by btBack, btSet and the popup's lAdd and lDel entries, told apart by
	 * view id.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btSet) {
				// btSet toggles the popup: it dismisses it if showing, otherwise builds it and
				// drops it under the button.
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
				} else {
					initmPopupWindowView();
					popupwindow.showAsDropDown(v, 0, 0);
				}
			} else if (v.getId() == R.id.btBack) {
				finish();
			} else if (v.getId() == R.id.lAdd) {
				Intent oIntent = new Intent();
				oIntent.setClass(Friends.this, CarFriendsAllSearch.class);
				// The chosen friend comes back through onActivityResult and is appended to the
				// list.
				startActivityForResult(oIntent, ACTIVITY_ADDRFRIENDS);
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
				}
			} else if (v.getId() == R.id.lDel) {
				// Delete mode is toggled only when friends are loaded; with an empty or null list
				// the click just closes the popup.
				if (dataList != null && dataList.size() > 0) {
					if (!isClickBtdel) {
						listAdapter.setShowBtdel(true);
						listAdapter.notifyDataSetChanged();
						isClickBtdel = true;
					} else {
						listAdapter.setShowBtdel(false);
						listAdapter.notifyDataSetChanged();
						isClickBtdel = false;
					}
				}
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
				}
			}
		}
	};

	/**
	 * 
	 * @方法说明：获取车友
	 */
	private void toQueryCarFriends() {
		// Service "7" takes no URL parameters; the reply carries the FriendInfos JSON parsed in
		// onFinish.
		String strUrl = AppInfo.url_service;
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "7",
				AppInfo.security_key);
		oNet.setListener(Friends.this);
		oNet.requestData(Friends.this);
		Show_ProgressDialog("正在获取车友，请等待...");
	}

	/**
	 * 
	 * @方法说明：分享位置
	 */
	private void toSharePoint(String pos, String ids) {
		// Service "8" receives the position and the friend ids as the pos and f query parameters.
		// onFinish has no success branch for "8", so only its error replies produce visible
		// output.
		String strUrl = AppInfo.url_service + "?pos=" + pos + "&f=" + ids;
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "8",
				AppInfo.security_key);
		Show_ProgressDialog("正在发送给车友...");
		oNet.setListener(Friends.this);
		oNet.requestData(Friends.this);
	}

	// 有好友时显示删除入口
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == what_del_show && lDel != null) {
				lDel.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Read only when a message is handled, so declaring it below the handler does not matter.
	 */
	private int what_del_show = 0;

	/**
	 * 
	 * @功能：显示对话框提示用户
	 * @param message
	 *            String 对话框提示内容
	 */
	private void Show_ProgressDialog(String message) {
		// Each call creates a new dialog and overwrites the reference. Cancelling it, for example
		// with Back, cancels whichever request oNet holds at that moment.
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		mProccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (oNet != null) {
					oNet.cancelRequest();
				}
			}
		});
	}

	/**
	 * 
	 * @功能：取消对话框
	 */
	private void disPro() {
		if (mProccessDialog != null) {
			mProccessDialog.dismiss();
		}
	}

	@Override
	public void onCancel() {
		disPro();
	}

	@Override
	public void onError() {
		disPro();
		showExitGameAlert("网络连接失败，请检查网络!", false, "");
	}

	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		// code and sid arrive as "label:value" pairs, and only the part after the first colon is
		// checked. Splitting with -1 keeps a trailing empty part, so "sid:" yields an empty value
		// and the generic failure message.
		disPro();
		String _sid[] = sid.split(":", -1);
		String _code[] = code.split(":", -1);
		if (TextUtils.isEmpty(_sid[1])) {
			messsage();
		} else if (!"0200".equals(_code[1].trim())) {
			// Known non-"0200" codes map to specific messages. "0404" uses dialog type "tologin",
			// whose OK button leads to Login; unknown codes fall back to the generic failure.
			if ("0204".equals(_code[1].trim())) {
				showExitGameAlert("服务器处理了请求，但没有得到结果！", false, "");
			} else if ("0400".equals(_code[1].trim())) {
				showExitGameAlert("请求参数格式或参数内容错误！", false, "");
			} else if ("0500".equals(_code[1].trim())) {
				showExitGameAlert("服务器内部错误！", false, "");
			} else if ("0402".equals(_code[1].trim())) {
				showExitGameAlert("用户身份验证错误！", false, "");
			} else if ("0403".equals(_code[1].trim())) {
				showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
			} else if ("0404".equals(_code[1].trim())) {
				showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
			} else if ("0405".equals(_code[1].trim())) {
				showExitGameAlert("验证码错误！", false, "");
			} else if ("0406".equals(_code[1].trim())) {
				showExitGameAlert("机器码错误！", false, "");
			} else {
				messsage();
			}
		} else if ("0200".equals(_code[1].trim())) {
			if ("7".equals(_sid[1].trim())) {
				if (ozData != null) {
					String soap = new String(ozData);
					List<FriendsInfo> lstFriends = null;
					try {
						if (lstFriends == null) {
							lstFriends = new ArrayList<FriendsInfo>();
						}
						// Expects an object with a FriendInfos array whose entries each carry
						// FriendID, NickName, RealName, Mobile and Sex as strings. One missing key
						// throws JSONException, shows the generic failure and adds nothing.
						JSONObject demoJson = new JSONObject(soap);
						JSONArray numberList = demoJson
								.getJSONArray("FriendInfos");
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
						if (listAdapter == null) {
							listAdapter = new ListAdapter();
							listView.setAdapter(listAdapter);
						}
						// Visibility depends only on this reply's batch: an empty reply shows the
						// "no friends" label even if friends were added through onActivityResult.
						if (lstFriends.size() > 0) {
							txtMsgLabel.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
						} else {
							txtMsgLabel.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
						listAdapter.addData(lstFriends, false);
						listAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						messsage();
					}
				} else {
					messsage();
				}
			} else if("24".equals(_sid[1].trim())){
				// Removes the first entry whose id equals del_ids. If none matches, remove(null)
				// finds nothing and the list stays as it was.
				FriendsInfo delFriend = null;
				for (FriendsInfo info : dataList) {
					if (del_ids.equals(info.getFriendID())) {
						delFriend = info;
						break;
					}
				}
				dataList.remove(delFriend);
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	private void messsage() {
		showExitGameAlert("获取数据失败！", false, "");
	}

	/**
	 * Returns without showing anything when AppInfo.isTopActivity reports this activity is not on
	 * top. isShow decides whether Cancel is visible, and type picks the OK action: "8" shares,
	 * "tologin" finishes and opens Login, "success" finishes with RESULT_OK, "24" sends the
	 * delete, and anything else only closes the dialog.
	 */
	private void showExitGameAlert(String msg, boolean isShow,
			final String type) {
		if (!AppInfo.isTopActivity(ctx, this.getClass().getName())) {
			return;
		}
		final AlertDialog dlg = new AlertDialog.Builder(Friends.this).create();
		dlg.show();
		dlg.setCancelable(false);
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_show_yes_no);
		RelativeLayout relayout = (RelativeLayout) window
				.findViewById(R.id.relayout);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
		BitmapDrawable bg = new BitmapDrawable(bm);
		relayout.setBackgroundDrawable(bg);
		TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
		txtMsg.setText(msg);
		Button ok = (Button) window.findViewById(R.id.btOk);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if ("8".equals(type)) {
					toSharePoint(strPoint, ids);
					dlg.dismiss();
				} else if ("tologin".equals(type)) {
					dlg.dismiss();
					finish();
					Intent oIntent = new Intent();
					oIntent.setClass(Friends.this, Login.class);
					startActivityForResult(oIntent, ACTIVITY_CARFRIENDS);
				} else if ("success".equals(type)) {
					dlg.dismiss();
					finish();
					setResult(RESULT_OK, null);
				} else if("24".equals(type)){
					requestDel(del_ids);
					dlg.dismiss();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			FriendsInfo info = data.getParcelableExtra("Friends");
			List<FriendsInfo> lstAdd = new ArrayList<FriendsInfo>();
			lstAdd.add(info);

			if (listAdapter == null) {
				listAdapter = new ListAdapter();
				listView.setAdapter(listAdapter);
			}
			listAdapter.addData(lstAdd, false);
			listAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending request so its callbacks do not act on a destroyed activity.
		if (oNet != null) {
			oNet.cancelRequest();
		}
		super.onDestroy();
		AppInfo.gc();
	}
}
