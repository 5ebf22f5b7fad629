/*
 * Runs a keyword place search restricted to a chosen province and city and shows the results as a
 * paged list. Each row can be saved as a favourite, shared, or sent to the car. The province
 * spinner's selection refills the city spinner. The search button reads the keyword and city code
 * once into fields, and every page request reuses them. Search, favourite and send-to-car requests
 * all report back through the single onFinish callback, which branches on the service id ("16",
 * "12" or "27") and then on the status code.
 */
package com.neusoft.Map.Keyword;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.Map.AroundSearch.PoisInfo;
import com.neusoft.Map.ShareFriends.PosShare;
import com.neusoft.NewsCenter.XListView;
import com.neusoft.utils.CityContent;
import com.neusoft.utils.CodeContants;
import com.neusoft.utils.ConstData;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;
import com.neusoft.utils.NetPost;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Keyword extends BaseActivity implements XListView.IXListViewListener, NetListener {
	private Spinner btprovince;
	private Context ctx;
	private Button btBack, bt_search;
	private LinearLayout lay00;

	/**
	 * x 列表
	 */
	private XListView mListView = null;
	/**
	 * 适配器
	 */
	private ListAdapter listAdapter = null;
	/**
	 * Owned by ListAdapter: each new adapter replaces this list in its constructor, so creating an
	 * adapter also empties the shown results.
	 */
	public List<PoisInfo> dataList = null;
	private Spinner btcity;

	private String strf = "";


	int selectViewItemId = -1;

	/**
	 * Filled from AppInfo.getSim in onCreate; send-to-car reads AppInfo.getSim again rather than
	 * this field.
	 */
	private String _strSim = "";

	private EditText edittext;
	private ProgressDialog mProccessDialog = null;

	private PopupWindow popupwindow = null;

	private ListView listView_city = null;

	/**
	 * Indexes into ConstData.province and into the selected province's row of cityData; both start
	 * at 0.
	 */
	private int prov_order = 0, city_order = 0;

	ArrayAdapter<String> adapter01 = null;
	ArrayAdapter<String> adapter02 = null;

	/**
	 * Row i holds the city names for province i of ConstData.province, so the two arrays must stay
	 * index-aligned.
	 */
	private String[][] cityData = ConstData.city;
	
	/**
	 * Reused buffer for the most recent page only; cleared before each parse, and its rows are
	 * then copied into dataList by addData.
	 */
	private List<PoisInfo> lstPois = null;
	
	private NetGet oNet;
	private NetPost oNetPost;

	/**
	 * Row position chosen for send-to-car, read when the confirmation dialog's OK is pressed.
	 */
	private int sendtocarpos = -1;
	/**
	 * Keyword and city code captured when search is pressed, so later page requests keep using
	 * them even if the inputs change.
	 */
	private String s_keyword = "";
	private String s_citycode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.key_word);
		ctx = this;
		lay00 = (LinearLayout) findViewById(R.id.lay00);
		// The background bitmap comes from AppInfo.readBitMap and is wrapped in a drawable for the
		// root layout.
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		btBack = (Button) findViewById(R.id.btBack);
		bt_search = (Button) findViewById(R.id.bt_search);
		mListView = (XListView) findViewById(R.id.xListView);
		edittext = (EditText) findViewById(R.id.edittext);
		btprovince = (Spinner) findViewById(R.id.btprovince);
		btcity = (Spinner) findViewById(R.id.btcity);

		btBack.setOnClickListener(onClickListener);
		bt_search.setOnClickListener(onClickListener);
		mListView.setXListViewListener(this);

		// The adapter is created before any search so that dataList is non-null when the search
		// button checks its size.
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			mListView.setAdapter(listAdapter);
			mListView.setPullRefreshEnable(false);
		}
		// Hidden until a search returns at least one row.
		mListView.setVisibility(View.GONE);
		_strSim = AppInfo.getSim(ctx);
		initData();
	}

	/**
	 * Preselects the user's province from the stored city code and attaches the spinner adapters.
	 * The city list is filled by selectListener, not here.
	 */
	public void initData() {
		String[] provinces = ConstData.province;
		String prov_str = "";
		String city_str = "";
		String city_str_Code = AppInfo.personalInfo.getCityCode();
		String prov_str_Code = "";
		if (!TextUtils.isEmpty(city_str_Code)) {
			// The first two characters of the stored city code plus "0000" give the province
			// code, e.g. "441900" gives "440000". With no stored code, the pair 110000/110100 is
			// used.
			prov_str_Code = city_str_Code.substring(0, 2) + "0000";
		} else {
			prov_str_Code = "110000";
			city_str_Code = "110100";
		}
		// A code absent from CODETOCITY gives null, and prov_order then stays 0, so the first
		// province is selected.
		prov_str = CodeContants.CODETOCITY.get(prov_str_Code);
		city_str = CodeContants.CODETOCITY.get(city_str_Code);
		// Linear match on the province name. If the name appears more than once, the last match
		// wins.
		if (provinces != null && provinces.length > 0) {
			for (int i = 0; i < provinces.length; i++) {
				if (prov_str != null && !"".equals(prov_str)) {
					if (prov_str.equals(provinces[i])) {
						prov_order = i;
					}
				}
			}
		}
		if (cityData != null && cityData.length > 0) {
			city_order = 0;
		}

		adapter01 = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, provinces);
		adapter01
				.setDropDownViewResource(R.layout.simple_dropdown_item_1line);
		btprovince.setAdapter(adapter01);
		btprovince.setOnItemSelectedListener(selectListener);

		// adapter02 is still null at this point; the real city adapter is set when selectListener
		// fires for the province selection below.
		btcity.setAdapter(adapter02);
		btcity.setOnItemSelectedListener(selectListener01);
		// Selecting the province triggers selectListener, which builds the city list for that
		// province.
		btprovince.setSelection(prov_order);
	}

	/**
	 * Choosing a city needs no immediate action; the selection is read only when search is
	 * pressed.
	 */
	private OnItemSelectedListener selectListener01 = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v,
				int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	private OnItemSelectedListener selectListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v,
				int position, long id) {

			// The position is read back from the spinner, so this handler works the same for user
			// picks and for setSelection in initData.
			int pos = btprovince.getSelectedItemPosition();

			adapter02 = new ArrayAdapter<String>(Keyword.this,
					R.layout.simple_spinner_item, cityData[pos]);
			adapter02
					.setDropDownViewResource(R.layout.simple_dropdown_item_1line);
			btcity.setAdapter(adapter02);
			// Keeps the remembered city index in range for the new province. For example, index 5
			// with only 3 cities resets to 0.
			if (btcity.getCount() <= city_order) {
				city_order = 0;
			}
			btcity.setSelection(city_order);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * Handles the back button, which finishes the activity, and the search button, which starts a
	 * new search from page 1.
	 */
	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btBack) {
				finish();
			} else if (v.getId() == R.id.bt_search) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(bt_search.getWindowToken(), 0);
				// Replacing the adapter swaps in a fresh dataList, which drops the old results
				// before the new query runs.
				if (dataList.size() > 0) {
					listAdapter = null;
					listAdapter = new ListAdapter();
					mListView.setAdapter(listAdapter);
					mListView.setPullRefreshEnable(false);
					dataList.clear();
					listAdapter.notifyDataSetChanged();
				}
				// Load-more is enabled again here because the previous search may have disabled it
				// on a short last page.
				mListView.setVisibility(View.GONE);
				mListView.setPullLoadEnable(true);
				Show_ProgressDialog("正在获取数据");
				// A city name missing from CITYTOCODE leaves s_citycode null, and it is then
				// concatenated into the URL as text.
				s_keyword = edittext.getText().toString();
				s_citycode = CityContent.CITYTOCODE.get(btcity.getSelectedItem()
						.toString());
				requestCount(1);
			}
		}
	};

	/**
	 * Builds a 200 by 500 popup around the keyword_city_list layout. Any touch inside its content
	 * dismisses it and clears the field, so it must be rebuilt before it is shown again.
	 */
	public void initmPopupWindowView() {
		View customView = getLayoutInflater().inflate(
				R.layout.keyword_city_list, null, false);
		listView_city = (ListView) customView.findViewById(R.id.listView_city);
		// 创建PopupWindow实例,200,500分别是宽度和高度
		popupwindow = new PopupWindow(customView, 200, 500);

		// 自定义view添加触摸事件
		customView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}

				return true;
			}
		});
		// A background drawable is set so the popup can be dismissed by touches outside it.
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		popupwindow.setOutsideTouchable(true);
	}

	/**
	 * Each call creates a new dialog and overwrites mProccessDialog, so disPro only dismisses the
	 * most recent one.
	 */
	private void Show_ProgressDialog(String message) {
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		// Cancelling the dialog aborts whichever request objects are held, GET and POST alike.
		mProccessDialog.setOnCancelListener(new OnCancelListener() {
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

	private void disPro() {
		if (mProccessDialog != null) {
			mProccessDialog.dismiss();
		}
	}
	
	/**
	 * Requests one page of 20 results. Validation failures close the progress dialog and stop the
	 * list's refresh and load-more animations before showing an alert.
	 */
	public void requestCount(int pagenum) {
		if (TextUtils.isEmpty(AppInfo.security_key)) {
			disPro();
			mListView.stopRefresh();
			mListView.stopLoadMore();
			showExitGameAlert("请求参数错误!", false, "");
		} else {
			// This checks the live text box, while the URL uses s_keyword saved at search time.
			if (!TextUtils.isEmpty(edittext.getText().toString().trim())) {
				// Only the keyword is URI-encoded. For example, keyword "gas", city code "110100"
				// and page 2 produce a query of keyword=gas&city=110100&pagesize=20&pagenum=2.
				String strUrl = AppInfo.url_service
						+ "?" + "keyword=" + Uri.encode(s_keyword) + "&" + "city="
						+ s_citycode + "&" + "pagesize=" + 20 + "&"
						+ "pagenum=" + pagenum;
				// Service id "16" is the one onFinish checks to recognise search results.
				oNet = new NetGet(strUrl, AppInfo.terminal_code, "16",
						AppInfo.security_key);
				oNet.setListener(this);
				oNet.requestData(this);
			} else {
				disPro();
				mListView.stopRefresh();
				mListView.stopLoadMore();
				showExitGameAlert("关键字不能为空!", false, "");
			}
		}
	}
	
	/**
	 * Posts one result row as a favourite under service id "12". The JSON object is serialised
	 * straight after "?" in the URL.
	 */
	public void toSendStore(PoisInfo poi) {
		// The dialog is shown before the key check, so the failure branch must call disPro to
		// close it.
		Show_ProgressDialog("正在收藏数据");
		if (TextUtils.isEmpty(AppInfo.security_key)) {
			disPro();
			showExitGameAlert("请求参数错误!", false, "");
		} else {
			// A JSONException stops filling at the failing field, and the request is still sent
			// with the fields added so far.
			JSONObject json = new JSONObject();
			try {
				json.put("POIID", poi.getPOIID());
				json.put("Name", poi.getName());
				json.put("Lon", poi.getLon());
				json.put("Lat", poi.getLat());
				json.put("Province", poi.getProvince());
				json.put("City", poi.getCity());
				json.put("District", poi.getDistrict());
				json.put("Address", poi.getAddress());
				json.put("Tel", poi.getTel());
			} catch (JSONException e) {
			}
			String strUrl = AppInfo.url_service
					+ "?" + json.toString();
			oNetPost = new NetPost(strUrl, AppInfo.terminal_code, "12",
					AppInfo.security_key);
			oNetPost.setListener(this);
			oNetPost.requestData(this);
		}
	}
	/**
	 * Sends a text description of a place to the vehicle identified by vin, under service id "27".
	 */
	private void toSendTocarMsg(String des, String vin){
		JSONObject json = new JSONObject();
		try {
			json.put("Description", des);
			json.put("vin", vin);
		} catch (JSONException e) {
		}
		
		String strUrl = AppInfo.url_service
				+ "?" + json.toString();
		oNetPost = new NetPost(strUrl, AppInfo.terminal_code, "27",
				AppInfo.security_key);
		Log.i("URL+++++++++++", strUrl);
		oNetPost.setListener(this);
		oNetPost.requestData(this);
		// The dialog appears after the request starts, so a very fast reply can call disPro before
		// this dialog exists.
		this.Show_ProgressDialog("正在发送...");
	}

	/**
	 * 加载完成操作
	 */
	private void onLoad() {
		// Ends both list animations and stamps the header with the current time as zero-padded
		// HH:mm. For example, 9:05 becomes "09:05".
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
		String strStartTime = strHours + ":" + strMinutes;
		mListView.setRefreshTime(strStartTime);
	}

	

	/**
	 * 适配
	 */
	class ListAdapter extends BaseAdapter {

		/**
		 * Rebinds the outer dataList to a new empty list, which every other member then reads.
		 */
		public ListAdapter() {
			dataList = new ArrayList<PoisInfo>();
		}

		/**
		 * 更新数据
		 * 
		 * @param newData
		 *            新数据
		 * @param isNew
		 *            是新数据还是老数据
		 */
		public void addData(List<PoisInfo> newData, boolean isNew) {
			// New data is inserted at the front; older data is appended after the current last
			// row.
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

		/**
		 * Returns the position itself rather than the row; callers read rows from dataList
		 * directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int p = position;
			LinearLayout linearLayout;
			// Recycled rows are reused as they are, and every field and listener is reset below so
			// no stale data shows.
			if (convertView == null) {
				linearLayout = (LinearLayout) LayoutInflater.from(
						getApplicationContext()).inflate(
						R.layout.around_poi_item, null);
				convertView = linearLayout;
			} else {
				linearLayout = (LinearLayout) convertView;
			}

			TextView txtName;
			TextView txtDistance;
			TextView textAddr;
			TextView txtPone;
			ImageView iamgeStore;
			ImageView iamgeShare;
			ImageView iamgeSendToCar;

			txtName = (TextView) linearLayout.findViewById(R.id.txtName);
			txtDistance = (TextView) linearLayout
					.findViewById(R.id.txtDistance);
			textAddr = (TextView) linearLayout.findViewById(R.id.textAddr);
			txtPone = (TextView) linearLayout.findViewById(R.id.txtPone);
			iamgeStore = (ImageView) linearLayout
					.findViewById(R.id.iamgeStore);
			iamgeShare = (ImageView) linearLayout
					.findViewById(R.id.iamgeShare);
			iamgeSendToCar =  (ImageView) linearLayout 
					.findViewById(R.id.iamgeSendToCar);
			// Send-to-car is enabled per row only when AppInfo.vinIsSendtoCar reports true;
			// otherwise a different image is shown and clicks are disabled.
			if(AppInfo.vinIsSendtoCar(ctx)){
				iamgeSendToCar.setImageResource(R.drawable.pic_sendtocar_normal);
				iamgeSendToCar.setEnabled(true);
			}else{
				iamgeSendToCar.setImageResource(R.drawable.pic_sendtocar);
				iamgeSendToCar.setEnabled(false);
			}
			
			// p is final so the click listeners below capture the row position they were bound
			// with.
			if (dataList != null && dataList.size() > 0) {
				txtName.setText(dataList.get(p).getName());
				txtDistance.setText(dataList.get(p).getDistance());
				textAddr.setText("地址：" + dataList.get(p).getProvince()
						+ dataList.get(p).getCity()
						+ dataList.get(p).getDistrict()
						+ dataList.get(p).getAddress());
				txtPone.setText("电话：" + dataList.get(p).getTel());
			}

			// Share passes a text description and "lon,lat" to PosShare with an empty MapURL;
			// favourite posts the row directly.
			iamgeStore.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					toSendStore(dataList.get(p));
				}
			});
			iamgeShare.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent oIntent = new Intent();
					oIntent.putExtra("Description",  dataList.get(p).getName() + " 地址："
							+ dataList.get(p).getProvince()
							+ dataList.get(p).getCity()
							+ dataList.get(p).getDistrict()
							+ dataList.get(p).getAddress() + " 电话："
							+ dataList.get(p).getTel());
					oIntent.putExtra("MapURL", "");
					oIntent.putExtra("Point", dataList.get(p).getLon() + "," + dataList.get(p).getLat());
					oIntent.setClass(Keyword.this, PosShare.class);
					startActivity(oIntent);
				}
			});
			// Only asks for confirmation here; the request itself is sent from the dialog's OK
			// handler when type is "27".
			iamgeSendToCar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showExitGameAlert("您确定Send to car吗？", true, "27");
					sendtocarpos = p;
				}
			});
			return convertView;
		}
	}

	/**
	 * Shows a modal yes/no style dialog whose OK action depends on type. "tologin" closes this
	 * screen and opens Login; "27" sends the chosen row to the car; any other value only
	 * dismisses.
	 */
	private void showExitGameAlert(String msg, boolean isShow, final String type) {
		// Nothing is shown unless AppInfo.isTopActivity reports this activity on top; the message
		// is then dropped.
		if (!AppInfo.isTopActivity(ctx, getClass().getName())){
			return;
		}
		final AlertDialog dlg = new AlertDialog.Builder(Keyword.this).create();
		dlg.show();

		// The dialog cannot be closed with Back, so OK or Cancel is always needed.
		dlg.setCancelable(false);
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_show_yes_no);
		RelativeLayout relayout = (RelativeLayout) window
				.findViewById(R.id.relayout);
		Bitmap bm = AppInfo
				.readBitMap(ctx, R.drawable.pic_tanchukuang3);

		BitmapDrawable bg = new BitmapDrawable(bm);
		relayout.setBackgroundDrawable(bg);
		TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
		txtMsg.setText(msg);
		Button ok = (Button) window.findViewById(R.id.btOk);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("tologin".equals(type)) {
					dlg.dismiss();
					// 隐藏页面
					finish();
					// 跳转登录页面
					Intent oIntent = new Intent();
					oIntent.setClass(Keyword.this, Login.class);
					startActivity(oIntent);
				}else if ("27".equals(type)) {
					dlg.dismiss();
					toSendTocarMsg(
							dataList.get(sendtocarpos).getName() + " 地址："
									+ dataList.get(sendtocarpos).getProvince()
									+ dataList.get(sendtocarpos).getCity()
									+ dataList.get(sendtocarpos).getDistrict()
									+ dataList.get(sendtocarpos).getAddress()
									+ "[" + dataList.get(sendtocarpos).getLon() + ","
									+ dataList.get(sendtocarpos).getLat() + "]", AppInfo.getSim(ctx));
				} else {
					dlg.dismiss();
				}

			}
		});
		Button cancel = (Button) window.findViewById(R.id.btCancel);
		// isShow decides whether a second, dismiss-only button is offered, as for the send-to-car
		// confirmation.
		if (isShow) {
			cancel.setVisibility(View.VISIBLE);
		} else {
			cancel.setVisibility(View.GONE);
		}
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
			}
		});
	}

	/**
	 * Pull-to-refresh is disabled for this list, so this callback does nothing.
	 */
	@Override
	public void onRefresh() {

	}

	String strHours = "", strMinutes = "";

	/**
	 * Load-more does nothing here; further pages are requested through toRequest.
	 */
	@Override
	public void onLoadMore() {
		
	}

	/**
	 * The request was cancelled, so only the list animations are stopped and no alert is shown.
	 */
	@Override
	public void onCancel() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/**
	 * Network failure: closes the dialog, ends animations and shows a connection error.
	 */
	@Override
	public void onError() {
		disPro();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		showExitGameAlert("网络连接失败，请检查网络!", false, "");
	}

	@Override
	public void onFinish(byte[] data, String code, String sid) {
		// Closes the progress dialog before parsing, whatever the outcome.
		disPro();
		// Both strings must contain a colon, because the part after the first colon is read. Limit
		// -1 keeps empty parts, so "x:" yields an empty second part, which falls to the failure
		// alerts.
		String[] sidParts = sid.split(":", -1);
		String[] codeParts = code.split(":", -1);
		if (!TextUtils.isEmpty(sidParts[1])) {
			if ("16".equals(sidParts[1].trim())) {
				if (!TextUtils.isEmpty(codeParts[1])) {
					if ("0200".equals(codeParts[1].trim())) {
						if (data != null) {
							try {
								String soap = new String(data);
								Log.i("Reult%%%%%%%%%%%%%:", soap);
								// Each response rebuilds lstPois from the "Pois" array. A missing
								// key in any item throws JSONException, which drops the whole page
								// and shows a failure alert.
								if (lstPois == null) {
									lstPois = new ArrayList<PoisInfo>();
								}
								lstPois.clear();
								JSONObject pois = new JSONObject(soap);
								JSONArray poisArray = pois
										.getJSONArray("Pois");
								int sum = poisArray.length();
								for (int i = 0; i < sum; i++) {
									PoisInfo poi = new PoisInfo();
									poi.setAddress(poisArray.getJSONObject(i)
											.getString("Address"));
									poi.setCity(poisArray.getJSONObject(i)
											.getString("City"));
									poi.setDistrict(poisArray.getJSONObject(i)
											.getString("District"));
									poi.setLat(poisArray.getJSONObject(i)
											.getString("Lat"));
									poi.setLon(poisArray.getJSONObject(i)
											.getString("Lon"));
									poi.setName(poisArray.getJSONObject(i)
											.getString("Name"));
									poi.setPOIID(poisArray.getJSONObject(i)
											.getString("POIID"));
									poi.setProvince(poisArray.getJSONObject(i)
											.getString("Province"));
									poi.setTel(poisArray.getJSONObject(i)
											.getString("Tel"));
									lstPois.add(poi);
								}
								// Creating an adapter here would also replace dataList.
								if (listAdapter == null) {
									listAdapter = new ListAdapter();
									mListView.setAdapter(listAdapter);
								}
								// With strf equal to "0" the page is prepended and the refresh
								// time is updated. Otherwise an empty page disables load-more and
								// a non-empty page is appended and makes the list visible.
								if ("0".equals(strf)) {
									listAdapter.addData(lstPois, true);
									onLoad();
								} else {
									if (lstPois.size() == 0) {
										mListView.setPullLoadEnable(false);
									} else {
										mListView.setVisibility(View.VISIBLE);
										listAdapter.addData(lstPois, false);
										mListView.stopLoadMore();
									}
								}
								// A page shorter than the page size of 20 is taken as the last
								// one. For example, 13 rows disable load-more, while exactly 20
								// leave it on.
								if (lstPois.size() < 20) {
									mListView.setPullLoadEnable(false);
								} else {
									mListView.setPullLoadEnable(true);
								}
								listAdapter.notifyDataSetChanged();
							} catch (JSONException e) {
								mListView.stopRefresh();
								mListView.stopLoadMore();
								showExitGameAlert("获取数据失败！", false, "");
							}
						}
					} else if ("0204".equals(codeParts[1].trim())) {
						// 0204服务器处理了请求，但没有得到结果。
						mListView.stopRefresh();
						mListView.stopLoadMore();
						mListView
								.setPullLoadEnable(false);
					} else if ("0400".equals(codeParts[1].trim())) {
						// 0400请求参数格式或参数内容错误
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("请求参数格式或参数内容错误！", false, "");
					} else if ("0404".equals(codeParts[1].trim())) {
						// 0404用户登录已超时，需要重新登录。
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
					} else if ("0500".equals(codeParts[1].trim())) {
						// 0500服务器内部错误。
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("服务器内部错误！", false, "");
					} else if ("0402".equals(codeParts[1].trim())) {
						// 0402用户身份验证错误。
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("用户身份验证错误！", false, "");
					} else if ("0403".equals(codeParts[1].trim())) {
						// 0403用户已经欠费，无法使用服务。
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
					} else if ("0405".equals(codeParts[1].trim())) {
						// 0405验证码错误。
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("验证码错误！", false, "");
					} else if ("0406".equals(codeParts[1].trim())) {
						// 0406机器码错误。
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("机器码错误！", false, "");
					}
				} else {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					showExitGameAlert("获取数据失败！", false, "");
				}
			} else if ("12".equals(sidParts[1].trim())) {
				if (!TextUtils.isEmpty(codeParts[1])) {
					if ("0200".equals(codeParts[1].trim())) {
						showExitGameAlert("收藏成功！", false, "");
					} else if ("0204".equals(codeParts[1].trim())) {
						// 0204服务器处理了请求，但没有得到结果。
						showExitGameAlert("服务器处理了请求，但没有得到结果！", false, "");
					} else if ("0400".equals(codeParts[1].trim())) {
						// 0400请求参数格式或参数内容错误
						showExitGameAlert("请求参数格式或参数内容错误！", false, "");
					} else if ("0404".equals(codeParts[1].trim())) {
						// 0404用户登录已超时，需要重新登录。
						showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
					} else if ("0500".equals(codeParts[1].trim())) {
						// 0500服务器内部错误。
						showExitGameAlert("服务器内部错误！", false, "");
					} else if ("0402".equals(codeParts[1].trim())) {
						// 0402用户身份验证错误。
						showExitGameAlert("用户身份验证错误！", false, "");
					} else if ("0403".equals(codeParts[1].trim())) {
						// 0403用户已经欠费，无法使用服务。
						showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
					} else if ("0405".equals(codeParts[1].trim())) {
						// 0405验证码错误。
						showExitGameAlert("验证码错误！", false, "");
					} else if ("0406".equals(codeParts[1].trim())) {
						// 0406机器码错误。
						showExitGameAlert("机器码错误！", false, "");
					} else if ("0208".equals(codeParts[1].trim())) {
						// 0208记录已存在。
						showExitGameAlert("已经收藏了！", false, "");
					}
				} else {
					showExitGameAlert("收藏失败！", false, "");
				}
			} else if ("27".equals(sidParts[1].trim())) {
				if (!TextUtils.isEmpty(codeParts[1])) {
					if ("0200".equals(codeParts[1].trim())) {
						showExitGameAlert("发送成功！", false, "");
					} else if ("0204".equals(codeParts[1].trim())) {
						// 0204服务器处理了请求，但没有得到结果。
						showExitGameAlert("服务器处理了请求，但没有得到结果！", false, "");
					} else if ("0400".equals(codeParts[1].trim())) {
						// 0400请求参数格式或参数内容错误
						showExitGameAlert("请求参数格式或参数内容错误！", false, "");
					} else if ("0404".equals(codeParts[1].trim())) {
						// 0404用户登录已超时，需要重新登录。
						showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
					} else if ("0500".equals(codeParts[1].trim())) {
						// 0500服务器内部错误。
						showExitGameAlert("服务器内部错误！", false, "");
					} else if ("0402".equals(codeParts[1].trim())) {
						// 0402用户身份验证错误。
						showExitGameAlert("用户身份验证错误！", false, "");
					} else if ("0403".equals(codeParts[1].trim())) {
						// 0403用户已经欠费，无法使用服务。
						showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
					} else if ("0405".equals(codeParts[1].trim())) {
						// 0405验证码错误。
						showExitGameAlert("验证码错误！", false, "");
					} else if ("0406".equals(codeParts[1].trim())) {
						// 0406机器码错误。
						showExitGameAlert("机器码错误！", false, "");
					}
				} else {
					showExitGameAlert("发送失败！", false, "");
				}
			}
		}
	}
	
	/**
	 * Only neworold "1" (load more) triggers a request; other values are ignored.
	 */
	@Override
	public void toRequest(String neworold, String id) {
		if ("1".equals(neworold)) {
			// Next page number from rows already shown at 20 per page. For example, 40 rows give
			// page 3, and 0 rows give page 1.
			int pagenum = (dataList.size()/20) + 1;
			requestCount(pagenum);
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any touch that reaches the activity toggles the soft keyboard with HIDE_NOT_ALWAYS.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		}

		return super.onTouchEvent(event);
	}
	
	/**
	 * Pending requests are cancelled before teardown so their callbacks do not reach a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (oNetPost != null) {
			oNetPost.cancelRequest();
		}
		if (oNet != null) {
			oNet.cancelRequest();
		}
		super.onDestroy();
		// AppInfo.gc runs after super.onDestroy, once the activity's own teardown has finished.
		AppInfo.gc();
	}

}
