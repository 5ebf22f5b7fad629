/*
 * Runs a screen that searches other users by nickname, province and city, and lets the user send a
 * friend request to one selected result. Two spinners pick the region, and a province change
 * reloads the city list. The search button saves the criteria and calls requestCount. Results
 * arrive through the NetListener callbacks. onFinish uses the service code in the sid ("22"
 * search, "23" add friend) to either fill the shared dataList through ListAdapter or show a status
 * dialog. Only one row can be checked at a time, and the OK button sends the add request for that
 * row.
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
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.neusoft.Map.ShareFriends.FriendsInfo;
import com.neusoft.NewsCenter.XListView;
import com.neusoft.utils.CityContent;
import com.neusoft.utils.CodeContants;
import com.neusoft.utils.ConstData;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有车友（搜索）
 */
public class CarFriendsAllSearch extends BaseActivity implements
		XListView.IXListViewListener, NetListener {
	private Context ctx;
	private Button btBack, btOK,bt_search;
	private NetGet oNet;
	private XListView mListView = null;
	private ListAdapter listAdapter = null;
	/**
	 * Rows shown by ListAdapter; each ListAdapter constructor replaces it with a fresh list. The
	 * search, paging and add-friend code all read it, so creating a second adapter discards the
	 * results.
	 */
	public List<FriendsInfo> dataList = null;
	/**
	 * Selects how onFinish merges a search page: "0" prepends rows and stamps the refresh time,
	 * and anything else appends them. toRequest sets it to "1"; it starts as "".
	 */
	private String strf = "";
	int selectViewItemId = -1;
	private  String _strSim = "";
	private ProgressDialog mProccessDialog = null;
	private LinearLayout lay00;
	private EditText edittext;
	private PopupWindow popupwindow = null;
	private Spinner btprovince,btcity;
	private ListView listView_city = null;
	/**
	 * Positions in the province and city spinners; city_order is clamped to 0 whenever a city list
	 * is shorter than it.
	 */
	private int prov_order = 0 ,city_order = 0;
	ArrayAdapter<String> adapter01 = null,adapter02 = null;
	/**
	 * Indexed by province position, parallel to ConstData.province: cities[p] holds the city names
	 * of province p.
	 */
	private String[][] cities = ConstData.city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frindes_car_all);
		ctx = this;
		lay00 = (LinearLayout) findViewById(R.id.lay00);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		
		btBack = (Button) findViewById(R.id.btBack);
		btOK = (Button) findViewById(R.id.btOK);
		bt_search = (Button) findViewById(R.id.bt_search);
		mListView = (XListView) findViewById(R.id.xListView);
		edittext = (EditText) findViewById(R.id.edittext);
		btprovince = (Spinner) findViewById(R.id.btprovince);
		btcity = (Spinner) findViewById(R.id.btcity);

		btBack.setOnClickListener(onClickListener);
		bt_search.setOnClickListener(onClickListener);
		btOK.setOnClickListener(onClickListener);
		mListView.setXListViewListener(this);

		// The constructor also creates dataList, so dataList is non-null from here on.
		// Pull-to-refresh is off because onRefresh does nothing here.
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			mListView.setAdapter(listAdapter);
			mListView.setPullRefreshEnable(false);
		}

		// The list stays hidden until a search returns at least one row.
		mListView.setVisibility(View.GONE);
		_strSim = AppInfo.getSim(ctx);
		initData();
	}
	/**
	 * Preselects the user's own province, falling back to Beijing when no city code is stored, and
	 * installs the province adapter. The city spinner gets a null adapter here; the setSelection
	 * at the end triggers selectListener, which fills it.
	 */
	public void initData(){
		String[] provinces;
		String prov_str,prov_str_Code,city_str,city_str_Code;
		provinces = ConstData.province;
		city_str_Code = AppInfo.personalInfo.getCityCode();
		if(!TextUtils.isEmpty(city_str_Code)){
			// The province code is the first two digits of the city code plus "0000", e.g.
			// "110105" gives "110000". This assumes a six-digit city code.
			prov_str_Code = city_str_Code.substring(0, 2)+"0000";
			
		}else{
			prov_str_Code = "110000";//默认为北京
			city_str_Code = "110100";
		}
		// Codes are turned back into display names so they can be matched against the plain
		// strings in ConstData.province.
		prov_str = CodeContants.CODETOCITY.get(prov_str_Code);
		city_str = CodeContants.CODETOCITY.get(city_str_Code);
		
		//初始化省份下标
		if(provinces != null && provinces.length > 0){
			for(int i = 0 ; i < provinces.length ; i++ ){
				if(prov_str != null && !"".equals(prov_str) && prov_str.equals(provinces[i])){
					prov_order = i;
				}
			}
		}
		
		//初始化城市下标
		if(cities != null && cities.length > 0){
			city_order = 0;
		}
		
		adapter01 = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, provinces);
		adapter01.setDropDownViewResource(R.layout.simple_dropdown_item_1line);
		btprovince.setAdapter(adapter01);
		btprovince.setOnItemSelectedListener(selectListener);
		btcity.setAdapter(adapter02);
		btcity.setOnItemSelectedListener(selectListener01);
		btprovince.setSelection(prov_order);
	}
	/** 城市选择 **/
	private AdapterView.OnItemSelectedListener selectListener01 = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v,int position, long id) {
			

		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	};
	/** 省份选择，重新加载对应的城市列表 **/
	private AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
		// Builds a new city adapter from cities[pos] for each province change. city_order is reset
		// to 0 if it no longer fits, e.g. index 5 with a province that has only 3 cities.
		@Override
		public void onItemSelected(AdapterView<?> parent, View v,int position, long id) {
			int pos = btprovince.getSelectedItemPosition();
			adapter02 = new ArrayAdapter<String>(CarFriendsAllSearch.this,R.layout.simple_spinner_item, cities[pos]);
			adapter02.setDropDownViewResource(R.layout.simple_dropdown_item_1line);
			btcity.setAdapter(adapter02);
			
			if(btcity.getCount() <= city_order){
				city_order = 0;
			}
			btcity.setSelection(city_order);
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	};
	/**
	 * Builds a 200x500 popup around the keyword_city_list layout and keeps its inner ListView in
	 * listView_city. A touch anywhere on the popup content dismisses it and clears the field, so
	 * the next use must call this again.
	 */
	public void initmPopupWindowView() {
		// # 获取自定义布局文件keyword_city_list.xml的视图
		View customView = getLayoutInflater().inflate(R.layout.keyword_city_list,null, false);
		listView_city = (ListView) customView.findViewById(R.id.listView_city);
		// # 创建PopupWindow实例,200,500分别是宽度和高度
		popupwindow = new PopupWindow(customView, 200, 500);
		// PopupWindow only reacts to outside touches when it has a background drawable, so an
		// empty one is set.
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
	}
	/**
	 * A new dialog is made on each call and mProccessDialog holds only the latest one, which
	 * disPro dismisses. Cancelling it by the back key also cancels the pending network request.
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
			}
		});

	}

	private void disPro() {
		if (mProccessDialog != null) {
			mProccessDialog.dismiss();
		}
	}

	/**
	 * Sends one page of the nickname search with service code "22"; the reply comes to onFinish.
	 * id is the paging cursor: "" for the first page, or the FriendID of the last row already
	 * shown.
	 */
	public void requestCount(String id) {

		if ((AppInfo.security_key == null)
				|| ("".equals(AppInfo.security_key))) {
			disPro();
			mListView.stopRefresh();
			mListView.stopLoadMore();
			showExitGameAlert("请求参数错误!", false, "");
			return;
		}

		// Only the edit box is checked here, but the URL uses the s_nickname saved when search was
		// pressed. A later page therefore fails with this alert if the box has been cleared, even
		// though the saved query is unchanged.
		String strLK = edittext.getText().toString().trim();
		if (TextUtils.isEmpty(strLK)) {
			disPro();
			mListView.stopRefresh();
			mListView.stopLoadMore();
			showExitGameAlert("昵称不能为空!", false, "");
			return;
		}
		// The nickname is URL-encoded; the province and city values are region codes from
		// CityContent.CITYTOCODE and go in as they are. Page size is fixed at 20.
		String strUrl = AppInfo.url_service + "?" +
				"NickName="+Uri.encode(s_nickname)+
				"&" +
				"Province="+s_province+
				"&" +
				"City="+s_city+
				"&" +
				"pagesize="+20+
				"&" +
				"id="+id;
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "22",
				AppInfo.security_key);
		oNet.setListener(this);
		oNet.requestData(this);
	}
	
	/**
	 * Sends the friend request with service code "23". The target is taken from the first checked
	 * entry in dataList, not from the argument; a single selection is kept by the row click
	 * handlers.
	 */
	public void requestAdd(String id) {
		if ((AppInfo.security_key == null)
				|| ("".equals(AppInfo.security_key))) {
			disPro();
			mListView.stopRefresh();
			mListView.stopLoadMore();
			showExitGameAlert("请求参数错误!", false, "");
			return;
		}
		
		String hisFriendId = "";
		for(FriendsInfo checkFriend : dataList){
			if(checkFriend.getIsChecked() != null && checkFriend.getIsChecked()){
				hisFriendId = checkFriend.getFriendID();
				break;
			}
		}
		
		// If nothing is checked, hisFriendId stays "" and is still sent; the OK button only calls
		// this when a checked entry exists.
		String strUrl = AppInfo.url_service + "?" +
				"hisFriendId="+hisFriendId;
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "23",
				AppInfo.security_key);
		oNet.setListener(this);
		oNet.requestData(this);
		return;
	}
 	String strHours = "";
	String strMinutes = "";
	/**
	 * 停止listview刷新
	 */
	private void onLoad() {
		// Ends both list animations and stamps the refresh time as zero-padded HH:mm, e.g. 9:05
		// gives "09:05".
		mListView.stopRefresh();
		mListView.stopLoadMore();
		String strStartTime = "";
		// 获取系统当前的时间
		Date date = new Date();
		if (date.getHours() < 10)
			strHours = "0" + date.getHours();
		else
			strHours = String.valueOf(date.getHours());
		if (date.getMinutes() < 10)
			strMinutes = "0" + date.getMinutes();
		else
			strMinutes = String.valueOf(date.getMinutes());
		strStartTime = strHours + ":" + strMinutes;
		mListView.setRefreshTime(strStartTime);

	}
	
	/**
	 * Refresh and load-more gestures do nothing here; paging runs through toRequest instead.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Called when the network request is cancelled; only the list animations are stopped, because
	 * the dialog was already dismissed by its cancel.
	 */
	@Override
	public void onCancel() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onError() {
		disPro();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		showExitGameAlert("网络连接失败，请检查网络!", false, "");
	}

	/**
	 * Search criteria saved at the moment search is pressed, so every later page asks for the same
	 * query whatever the widgets show by then.
	 */
	private String s_nickname = "",s_province = "",s_city = "";
	/**
	 * sid and code are split on ":" and only their second parts are used, e.g. sid "...:22" with
	 * code "...:0200" is a successful search page. Each path dismisses the progress dialog first.
	 * Error codes stop the list animations and show an alert; "0404" also sends the user to login.
	 */
	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		disPro();
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);
		if(!TextUtils.isEmpty(_sid[1])){
			if("22".equals(_sid[1].trim())){ //按昵称搜索好友列表
				if(!TextUtils.isEmpty(_code[1])){
					if("0200".equals(_code[1].trim())){
						if (ozData != null) {
							try {
								String soap = new String(ozData);
								FriendsInfo friendsInfo;
								List<FriendsInfo> lstFriends = null;
								//解析JSON
								if (lstFriends == null)
									lstFriends = new ArrayList<FriendsInfo>();
								lstFriends.clear();
								//好友列表
								JSONArray InfoData = new JSONObject(soap).getJSONArray("FriendInfos");
								for(int i=0;i<InfoData.length();i++){
									friendsInfo = new FriendsInfo();
									friendsInfo.setFriendID(InfoData.getJSONObject(i).getString("ID"));
									friendsInfo.setNickName(InfoData.getJSONObject(i).getString("NickName"));
									friendsInfo.setRealName(InfoData.getJSONObject(i).getString("RealName"));
									friendsInfo.setMobile(InfoData.getJSONObject(i).getString("Mobile"));
									friendsInfo.setSex(InfoData.getJSONObject(i).getString("Sex"));
									lstFriends.add(friendsInfo);
								}
								if (listAdapter == null) {
									listAdapter = new ListAdapter();
									mListView.setAdapter(listAdapter);
								}
								
								if ("0".equals(strf)) {// 刷新
									listAdapter.addData(lstFriends, true);
									onLoad();
								} else {
									// An empty page in append mode turns off load-more and leaves
									// the list as it was; on the first search this keeps the list
									// hidden.
									if (lstFriends.size() == 0) {
										mListView.setPullLoadEnable(false);
									} else {
										mListView.setVisibility(View.VISIBLE);
										listAdapter.addData(lstFriends, false);
										mListView.stopLoadMore();
									}
								}
								listAdapter.notifyDataSetChanged();
								return;
							} catch (JSONException e) {
								mListView.stopRefresh();
								mListView.stopLoadMore();
								showExitGameAlert("获取数据失败！", false, "");
							}
						}
					}else if("0204".equals(_code[1].trim())){
						// 0204 means no more results, so load-more is turned off without an alert.
						mListView.stopRefresh();
						mListView.stopLoadMore();
						mListView.setPullLoadEnable(false);
					}else if("0400".equals(_code[1].trim())){
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("请求参数格式或参数内容错误！", false, "");
					}else if("0404".equals(_code[1].trim())){
						mListView.stopRefresh();
						mListView.stopLoadMore();
						// The "tologin" type makes the dialog's OK button close this screen and
						// open Login.
						showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
						
					}else if("0500".equals(_code[1].trim())){
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("服务器内部错误！", false, "");
					}else if("0402".equals(_code[1].trim())){
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("用户身份验证错误！", false, "");
					}else if("0403".equals(_code[1].trim())){
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
					}else if("0405".equals(_code[1].trim())){
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("验证码错误！", false, "");
					}else if("0406".equals(_code[1].trim())){
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("机器码错误！", false, "");
					}
				}else{
					mListView.stopRefresh();
					mListView.stopLoadMore();
					showExitGameAlert("获取数据失败！", false, "");
				}
			}else if("23".equals(_sid[1].trim())){//申请好友
				// A 0200 reply only shows a success dialog; the checked row stays checked and the
				// list is not reloaded.
				if(!TextUtils.isEmpty(_code[1])){
					if("0200".equals(_code[1].trim())){
						showExitGameAlert("申请好友成功", false, "Add");
					}else if("0204".equals(_code[1].trim())){
						showExitGameAlert("服务器处理了请求，但没有得到结果！", false, "");
					}else if("0400".equals(_code[1].trim())){
						showExitGameAlert("请求参数格式或参数内容错误！", false, "");
					}else if("0404".equals(_code[1].trim())){
						showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
					}else if("0500".equals(_code[1].trim())){
						showExitGameAlert("服务器内部错误！", false, "");
					}else if("0402".equals(_code[1].trim())){
						showExitGameAlert("用户身份验证错误！", false, "");
					}else if("0403".equals(_code[1].trim())){
						showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
					}else if("0405".equals(_code[1].trim())){
						showExitGameAlert("验证码错误！", false, "");
					}else if("0406".equals(_code[1].trim())){
						showExitGameAlert("机器码错误！", false, "");
					}
				}else{
					showExitGameAlert("申请好友失败！", false, "");
				}
				return;
			}
		}
		
	}

	/**
	 * Only neworold "1" (older entries) is handled. The cursor is the last row's FriendID, or ""
	 * when the list is empty. strf becomes "1" so onFinish appends the page.
	 */
	@Override
	public void toRequest(String neworold, String id) {
		if ("1".equals(neworold)) {
			if (dataList != null && dataList.size() > 0) {
				String friendID = dataList.get(dataList.size() - 1)
						.getFriendID();
				requestCount(friendID);
				System.out.println("OldID请求:" + friendID);
				strf = "1";
			} else {
				requestCount("");
				System.out.println("OldFirstID请求:" + id);
				strf = "1";
			}
		}
	}

	/**
	 * Adapter over the outer dataList that keeps at most one row checked, which requestAdd relies
	 * on.
	 */
	class ListAdapter extends BaseAdapter {
		
		public ListAdapter(){
			dataList = new ArrayList<FriendsInfo>();
		}
		
		/**
		 * isNew true inserts the page at index 0 (refresh); false appends it at the end (next
		 * page). The caller must call notifyDataSetChanged afterwards.
		 */
		public void addData(List<FriendsInfo> dataList,boolean isNew) {
			if(isNew) {
				CarFriendsAllSearch.this.dataList.addAll(0, dataList);
			} else {
				CarFriendsAllSearch.this.dataList.addAll(CarFriendsAllSearch.this.dataList.size(), dataList);
			}
			
		}

		@Override
		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the FriendsInfo; callers read dataList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int p = position;
			LinearLayout linearLayout;
			// Reuses the recycled row when given; the click listeners below are replaced on each
			// bind, so they always refer to the current position p.
			if (convertView == null) {
				linearLayout = (LinearLayout) LayoutInflater.from(
						getApplicationContext()).inflate(R.layout.friends_item,
						null);
				convertView = linearLayout;
			} else {
				linearLayout = (LinearLayout) convertView;
			}
			ImageView image = (ImageView) linearLayout.findViewById(R.id.imge);
			TextView txtName = (TextView) linearLayout.findViewById(R.id.txtname);
			TextView txtNum = (TextView) linearLayout.findViewById(R.id.txtnum);
			ImageView checkBox = (ImageView) linearLayout.findViewById(R.id.btcheck);
			SpannableString msp = new SpannableString(dataList.get(position).getNickName());
			// Colours the whole nickname; the span length comes from the same string, so an empty
			// nickname gives a zero-length span.
			msp.setSpan(new ForegroundColorSpan(Color.rgb(0x0d,0xcE,0xe7)), 0,dataList.get(position).getNickName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtName.setText(msp);
			txtNum.setText(dataList.get(position).getMobile());
			// Sex "1" shows the male picture and "0" the female one; any other value, including
			// null, falls back to the default picture.
			if("1".equals(dataList.get(position).getSex())){
				Bitmap  photo_default= BitmapFactory.decodeResource(getResources(), R.drawable.pic_men);
				image.setImageBitmap(photo_default);
			}else if("0".equals(dataList.get(position).getSex())){
				Bitmap  photo_default= BitmapFactory.decodeResource(getResources(), R.drawable.pic_women);
				image.setImageBitmap(photo_default);
			}else{
				Bitmap  photo_default= BitmapFactory.decodeResource(getResources(), R.drawable.pic_moren);
				image.setImageBitmap(photo_default);
			}
			//默认情况下都是不选中的
			if(dataList.get(p).getIsChecked() != null && dataList.get(p).getIsChecked()){
				checkBox.setBackgroundResource(R.drawable.btn_xuanzhong_sel);
			}else{
				checkBox.setBackgroundResource(R.drawable.btn_xuanzhong);
			}
			// Radio-style toggle: every row is unchecked, then the tapped row is checked unless it
			// was checked before. For example, tapping row 2 while row 0 is checked leaves only
			// row 2 checked, and tapping row 2 again leaves nothing checked.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean wasChecked = dataList.get(p).getIsChecked() != null && dataList.get(p).getIsChecked();
					for(FriendsInfo f : dataList){
						f.setIsChecked(false);
					}
					if(wasChecked){
						dataList.get(p).setIsChecked(false);
					}else{
						dataList.get(p).setIsChecked(true);
					}
					listAdapter.notifyDataSetChanged();
				}
			});
			// The whole row toggles the selection in the same way as the check image.
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					boolean wasChecked = dataList.get(p).getIsChecked() != null && dataList.get(p).getIsChecked();
					for(FriendsInfo f : dataList){
						f.setIsChecked(false);
					}
					if(wasChecked){
						dataList.get(p).setIsChecked(false);
					}else{
						dataList.get(p).setIsChecked(true);
					}
					listAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}

	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.btBack) {
				finish();
			} else if (v.getId() == R.id.bt_search) {
				// The keyboard is hidden so the results list is not covered; the isOpen value is
				// not used further.
				InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				boolean isOpen=imm.isActive();//isOpen若返回true，则表示输入法打开  
				imm.hideSoftInputFromWindow(bt_search.getWindowToken(), 0); //强制隐藏键盘  
				// Old results are cleared before the new search, so appending the first page
				// starts from an empty list.
				if(dataList.size()>0){//判断是否是第一次加载
					dataList.clear();
					listAdapter.notifyDataSetChanged();
				}
				// Load-more is turned back on because an earlier search may have turned it off
				// after an empty page or a 0204 reply.
				mListView.setVisibility(View.GONE);
				mListView.setPullLoadEnable(true);
				Show_ProgressDialog("正在获取数据");
				// Province and city names are mapped to codes here. A name missing from CITYTOCODE
				// gives null, which then goes into the URL as the text "null".
				s_nickname = edittext.getText().toString().trim();
				s_province = CityContent.CITYTOCODE.get(btprovince.getSelectedItem().toString());
				s_city = CityContent.CITYTOCODE.get(btcity.getSelectedItem().toString());
				// An empty cursor requests the first page. strf is not reset here, so after paging
				// it is still "1", which still appends, now into the cleared list.
				requestCount("");
			} else if (v.getId() == R.id.btOK) {
				//对选中的好友发送添加申请
				int i = 0;
				// Stops at the first checked row; the row handlers allow at most one anyway, so i
				// ends as 0 or 1.
				for(FriendsInfo c : dataList){
					if(c.getIsChecked() != null && c.getIsChecked()){
						requestAdd(c.getFriendID());
						i++;
						break;
					}
				}
				// The progress dialog is shown after the request has gone out, so any errors from
				// requestAdd are shown before it.
				if(i > 0){
					Show_ProgressDialog("正在申请添加好友");
				}else{
					showExitGameAlert("请勾选要申请添加的好友", false, "");
				}
				
			}
		}

	};

	/**
	 * Shows a non-cancellable message dialog only when this activity is on top, so replies
	 * arriving after the user has left show nothing. type decides what OK does: "tologin" finishes
	 * this screen and starts Login, and other values only close the dialog.
	 */
	private void showExitGameAlert(String msg, boolean isShow, final String type) {

		if (!AppInfo.isTopActivity(ctx, CarFriendsAllSearch.this.getClass()
				.getName())) {
			return;
		}
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		// Not cancellable, so the user must press OK, which is the only place the "tologin"
		// redirect happens.
		dlg.setCancelable(false);
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_show);
		RelativeLayout relayout = (RelativeLayout) window
				.findViewById(R.id.relayout);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
		BitmapDrawable bg = new BitmapDrawable(bm);
		relayout.setBackgroundDrawable(bg);
		TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
		txtMsg.setText(msg);
		Button ok = (Button) window.findViewById(R.id.btOk);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ("tologin".equals(type)) {
					dlg.dismiss();

					CarFriendsAllSearch.this.finish();
					// 进入登录页面
					Intent oIntent = new Intent();
					oIntent.setClass(CarFriendsAllSearch.this, Login.class);
					CarFriendsAllSearch.this.startActivity(oIntent);

				} else if("Add".equals(type)){
					dlg.dismiss();
				}else {
					dlg.dismiss();
				}
			}
		});
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes reach this method, so tapping empty space hides the
		// keyboard.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {

		// Cancels any pending search or add request so its callback does not reach a destroyed
		// activity.
		if (oNet != null) {
			oNet.cancelRequest();
		}
		super.onDestroy();
	}
}
