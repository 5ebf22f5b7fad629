/*
 * Shows a screen listing recent operations fetched from a service, and lets the user pull up to
 * page in older entries. onCreate builds the list view and its adapter, then firstToSend issues
 * the first request through NetGet with this activity as listener. Responses come back in
 * onFinish, which parses the JSON into RecentOperationDetails rows and hands them to the inner
 * adapter. The activity and the adapter share dataList and the strf flag: "0" marks the first
 * load, and "1" marks a load-more started by toRequest. Network failures and non-success server
 * codes end in showExitGameAlert, whose OK button closes the screen.
 */
package com.neusoft.CarCtr.RecentOperation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.NewsCenter.XListView;
import com.neusoft.NewsCenter.XListView.IXListViewListener;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentOperation extends BaseActivity implements IXListViewListener,NetListener {
	private Button btBack;
	private LinearLayout lay00;
	private XListView mListView = null;
	private Handler mHandler;
	private ProgressDialog mProccessDialog = null;
	private ListAdapter listAdapter = null;
	/**
	 * Shared with ListAdapter: its constructor replaces this list with an empty one, addData
	 * changes it and getView reads it.
	 */
	public List<RecentOperationDetails> dataList = null;
	private NetGet oNet;
	private Context ctx;
	/**
	 * Set to "0" for the first request and to "1" for a load-more request; onFinish reads it to
	 * choose between prepending and appending.
	 */
	private String strf = "";
	int selectViewItemId = -1;
	private String _strSim = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.recent_operation);
		
		lay00 = (LinearLayout) this.findViewById(R.id.lay00);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		
		btBack = (Button) findViewById(R.id.btBack);
		
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		
		// Creating the adapter also resets dataList, so it exists before any response arrives;
		// only pull-up loading stays enabled, because pull-to-refresh is turned off here.
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			mListView.setAdapter(listAdapter);
			mListView.setPullRefreshEnable(false);
		}
		
		btBack.setOnClickListener(onClickListener);
		
		firstToSend();
	}
	
	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int btId = v.getId();
			if (btId == R.id.btBack) {// 返回按钮
				finish();
			} 

		}
	};
	
	/**
	 * 第一次请求
	 */
	private void firstToSend() {
		requestCount("0", "");
		// With strf at "0", the response is treated as the first page and goes to the front of the
		// list.
		strf = "0";
		Show_ProgressDialog("正在获取数据，请等待...");
	}
	
	/**
	 * 请求最近操作列表
	 */
	public void requestCount(String flag, String id) {
		// No request is made unless a non-empty security key is present.
		if (AppInfo.security_key != null && !"".equals(AppInfo.security_key)) {
			_strSim = AppInfo.getSim(ctx);
			// Asks for a page of 20 rows. The id is the cursor: it is empty for the first page, or
			// the last shown row's ID when loading older rows. The "21" passed to NetGet is the
			// same value that onFinish looks for in sid.
			String strUrl = AppInfo.url_service + "?pagesize=" + 20
					+ "&v=" + _strSim + "&id=" + id;
			oNet = new NetGet(strUrl, AppInfo.terminal_code, "21",
					AppInfo.security_key);
			oNet.setListener(this);
			oNet.requestData(this);
		}
	}
	
	String strHours = "";
	String strMinutes = "";
	/**
	 * Ends both list animations and stamps the refresh time as zero-padded HH:MM; for example, 9
	 * hours and 5 minutes gives "09:05".
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		Date date = new Date();
		if (date.getHours() < 10) {
			strHours = "0" + date.getHours();
		} else {
			strHours = String.valueOf(date.getHours());
		}
		if (date.getMinutes() < 10) {
			strMinutes = "0" + date.getMinutes();
		} else {
			strMinutes = String.valueOf(date.getMinutes());
		}
		String strStartTime = new StringBuilder(strHours).append(":").append( strMinutes).toString();
		mListView.setRefreshTime(strStartTime);
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onCancel() {
		// Only closes the progress dialog; the list contents are left as they are.
		disPro();
	}

	@Override
	public void onError() {
		disPro();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		showExitGameAlert("网络连接失败，请检查网络!",false,"");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onFinish(byte[] data, String code, String sid) {
		disPro();
		// sid and code are expected as colon-separated strings, and only the second field of each
		// is examined. Responses whose sid field is empty or is not "21" are ignored.
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);
		
		if (TextUtils.isEmpty(_sid[1])) {
			return;
		}

		if ("21".equals(_sid[1].trim())) {
			if (TextUtils.isEmpty(_code[1])) {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				showExitGameAlert("获取数据失败！",false,"");
				return;
			}
			// Code 0200 carries data. The body is read as JSON with an "Operations" array, and
			// each item must have the string fields ID, Name, State and Time. A missing field
			// throws a JSONException, which shows the failure alert.
			if ("0200".equals(_code[1].trim())) {
				if (data != null) {
					try {
						String soap = new String(data);
						Log.i("Reult%%%%%%%%%%%%%:", soap);
						
						// A fresh list is built for every response, so rows from earlier pages are
						// never parsed twice.
						List<RecentOperationDetails> lstOperation = null;
						if (lstOperation == null) {
							lstOperation = new ArrayList<RecentOperationDetails>();
						}
						lstOperation.clear();

						JSONObject demoJson = new JSONObject(soap);
						JSONArray numberList = demoJson.getJSONArray("Operations");
						int sum = numberList.length();
						for (int i = 0; i < sum; i++) {
							RecentOperationDetails operationDetails = new RecentOperationDetails();
							operationDetails.setID(numberList.getJSONObject(i).getString("ID"));
							operationDetails.setName(numberList.getJSONObject(i).getString("Name"));
							operationDetails.setState(numberList.getJSONObject(i).getString("State"));
							operationDetails.setTime(numberList.getJSONObject(i).getString("Time"));
							lstOperation.add(operationDetails);
						}
						
						if (listAdapter == null) {
							listAdapter = new ListAdapter();
							mListView.setAdapter(listAdapter);
						}

						// A first page (strf "0") goes to the front of dataList. A later page is
						// appended, and an empty later page turns pull-up loading off because
						// there is nothing older to fetch.
						if ("0".equals(strf)) {
							listAdapter.addData(lstOperation, true);
							onLoad();
						} else {
							if (lstOperation.size() == 0) {
								mListView.setPullLoadEnable(false);
								
							} else {
								listAdapter.addData(lstOperation, false);
								mListView.stopLoadMore();
							}
						}
						listAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("获取数据失败！",false,"");
					}
				}
			} else {
				// Code 0204 only stops loading and disables further pulls, with no message. Each
				// other listed code shows its own alert, and 0404 passes the "tologin" type so
				// that OK opens Login.
				if ("0204".equals(_code[1].trim())) {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					mListView.setPullLoadEnable(false);
					return;
				}
				if ("0400".equals(_code[1].trim())) {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					showExitGameAlert("请求参数格式或参数内容错误！",false,"");
					return;
				}
				if ("0404".equals(_code[1].trim())) {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					showExitGameAlert("用户登录已超时，需要重新登录！",false,"tologin");
					return;
				}
				if ("0500".equals(_code[1].trim())) {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					showExitGameAlert("服务器内部错误！",false,"");
					return;
				}
				if ("0402".equals(_code[1].trim())) {
					showExitGameAlert("用户身份验证错误！",false,"");
					return;
				}
				if ("0403".equals(_code[1].trim())) {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					showExitGameAlert("用户已经欠费，无法使用服务！",false,"");
					return;
				}
				if ("0405".equals(_code[1].trim())) {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					showExitGameAlert("验证码错误！",false,"");
					return;
				}
				if ("0406".equals(_code[1].trim())) {
					mListView.stopRefresh();
					mListView.stopLoadMore(); 
					showExitGameAlert("机器码错误！",false,"");
					return;
				}
			}
		}
	}
	
	/**
	 * 下拉请求
	 */
	@Override
	public void toRequest(String neworold, String id) {
		// Only "1" (load older rows) is handled; any other value sends nothing.
		if ("1".equals(neworold)) {
			if (dataList != null && dataList.size() > 0) {
				// The ID of the last row is the cursor for the next page. With an empty list, the
				// request goes out with no cursor, just like the first page.
				String id1 = dataList.get(dataList.size() - 1).getID();
				requestCount("1", id1);
				System.out.println("OldID请求:" + id1);
				strf = "1";
			}else{
				requestCount("1", "");
				System.out.println("OldFirstID请求:" + id);
				strf = "1";
			}
		}
	}
	
    /**
	 * 初始化加载进度条
	 */
	private void Show_ProgressDialog(String message) {
		// A new dialog is made on each call, and cancelling it aborts the pending NetGet request.
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		mProccessDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (oNet != null) {
					oNet.cancelRequest();
				}
			}
		});
	}

	/**
	 * 取消对话框
	 */
	private void disPro() {
		// Does nothing if no dialog has been created yet.
		if (mProccessDialog != null) {
			mProccessDialog.dismiss();
		}
	}
	
	/**
	 * 显示提示
	 */
	private void showExitGameAlert(String msg,boolean isShow,final String type) {
		// The alert appears only while this activity is on top. The dialog cannot be cancelled, so
		// OK is the only way out, and both of its branches finish the activity.
		if (AppInfo.isTopActivity(ctx, this.getClass().getName())) {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.show();
			dlg.setCancelable(false);
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_show);
			// 设置对象的背景
			RelativeLayout relayout = (RelativeLayout) window
					.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
			BitmapDrawable bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			// 设置提示信息
			TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			Button ok = (Button) window.findViewById(R.id.btOk);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("tologin".equals(type)) {
						dlg.dismiss();
						finish();
						Intent oIntent = new Intent();
						oIntent.setClass(RecentOperation.this, Login.class);
						startActivity(oIntent);
					} else {
						finish();
						dlg.dismiss();
					}
				}
			});

		}
	}
	
	private void messsage() {
		disPro();
		showExitGameAlert("指令发送失败！",false,"");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any request still pending when the screen is destroyed.
		if (oNet != null) {
			oNet.cancelRequest();
		}
		AppInfo.gc();
	}
    
	class ListAdapter extends BaseAdapter {
		public ListAdapter() {
			dataList = new ArrayList<RecentOperationDetails>();
		}
		/**
		 * The parameter shadows the field, hence the explicit RecentOperation.this.dataList. isNew
		 * true inserts the rows at index 0, and false appends them at the end.
		 */
		public void addData(List<RecentOperationDetails> dataList, boolean isNew) {
			if (isNew) {
				RecentOperation.this.dataList.addAll(0, dataList);
			} else {
				RecentOperation.this.dataList.addAll(
						RecentOperation.this.dataList.size(), dataList);
			}
		}

		@Override
		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int p = position;
			LinearLayout linearLayout = null;
			// A row is inflated only when no recycled view is supplied; a recycled row is refilled
			// with new text below.
			if (convertView == null) {
				linearLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.recent_operation_item, null);
				convertView = linearLayout;
			}else {
				linearLayout = (LinearLayout) convertView;
			}
			TextView txtName = (TextView) linearLayout.findViewById(R.id.txtName);
			TextView txtTime = (TextView) linearLayout.findViewById(R.id.txtTime);
			TextView txtState = (TextView) linearLayout.findViewById(R.id.txtState);
			if (dataList != null && dataList.size() > 0) {
				txtName.setText(dataList.get(p).getName());
				txtTime.setText(dataList.get(p).getTime());
				txtState.setText(dataList.get(p).getState());
				// Only the state 成功 is shown in blue; 失败, 超时 and any other text are red. The
				// colour is set on every call, so a recycled row never keeps the colour of a
				// previous row.
				if ("成功".equals(dataList.get(p).getState().trim())) {
					txtState.setTextColor(Color.BLUE);
				}else if ("失败".equals(dataList.get(p).getState().trim())) {
					txtState.setTextColor(Color.RED);
				}else if ("超时".equals(dataList.get(p).getState().trim())) {
					txtState.setTextColor(Color.RED);
				}else {
					txtState.setTextColor(Color.RED);
				}
			}
			return convertView;
		}
	}
}
