/*
 * Searches for points of interest around the current position and lets the user favorite, share or
 * send each result. Two dropdown popups write a type label and a radius label onto their buttons.
 * The search button turns those labels into query values, and requestCount sends a paged GET.
 * Every network reply arrives in onFinish, which routes on the service id ("17" search, "12"
 * favorite, "27" send to car) and then on the return code. Search results fill the shared dataList
 * through ListAdapter, whose row icons start the favorite, share and send-to-car flows, and
 * outcomes surface through showExitGameAlert.
 */
package com.neusoft.Map.AroundSearch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.Map.ShareFriends.PosShare;
import com.neusoft.NewsCenter.XListView;
import com.neusoft.NewsCenter.XListView.IXListViewListener;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;
import com.neusoft.utils.NetPost;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *<p>File 周边搜索</p>
 *<p>
 * Title AroundSearch.java
 * </p>
 */
@SuppressLint("NewApi")
public class AroundSearch extends BaseActivity implements IXListViewListener, NetListener {
	/**上下文context*/
	private Context ctx;
	private LinearLayout lay00;
	private Button btBack;
	private Button bt_type;//类型
	private Button bt_Radius;//半径
	private Button bt_search;//搜索按钮
	/**
	 * Paged result list; it stays hidden until a search reply appends at least one item in the
	 * load-more branch of onFinish.
	 */
	private XListView mListView = null;
	/**
	 * One popup field serves both the type and the radius dropdown, so opening either one replaces
	 * whatever popup was built before.
	 */
	private PopupWindow popupwindow = null;
	//类型弹出框
	private LinearLayout lHotel;//酒店
	private LinearLayout lRestaurant;//餐馆
	private LinearLayout lBank;//银行
	private LinearLayout lHospital;//医院
	private LinearLayout lBusStop;//公交站
	//半径弹出框
	private LinearLayout l1km;//1km
	private LinearLayout l2km;//2km
	private LinearLayout l5km;//5km
	//适配器
	private ListAdapter listAdapter = null;
	//搜索结果集合
	public List<PoisInfo> dataList = null;
	//状态标志（0：刷新 ，1：加载更多）
	private String strf = "";
	//record the select view positon
	int selectViewItemId = -1;
	/**sim卡号*/
	private String _strSim = "";
	/**网络请求对话*/
	private NetGet oNet;
	/**
	 * Shared by the favorite and send-to-car requests, so starting one replaces the other's handle
	 * and only the latest can be cancelled.
	 */
	private NetPost oNetPost;
	//Progress Dialog
	private ProgressDialog mProccessDialog = null;
	//List POIs
	private List<PoisInfo> lstPois = null;
	//发送到车机对象位置记录
	private int sendtocarpos = -1;
	/**关键字*/
	private String s_type="";
	/**搜索半径*/
	private String s_radius="";
	/**激活分享朋友*/
	public final int ACTIVITY_ADDRFRIENDS = 9;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_search);
		ctx = this;	
		lay00 = (LinearLayout) findViewById(R.id.lay00);//背景
		// 加载背景
		Bitmap bm = null;
		// The background bitmap is loaded through AppInfo.readBitMap and wrapped as a drawable for
		// the root layout.
		bm = AppInfo.readBitMap(this, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		btBack = (Button)findViewById(R.id.btBack);//返回按钮
		bt_type = (Button)findViewById(R.id.bt_type);//类型选项
		bt_Radius = (Button)findViewById(R.id.bt_Radius);//半径选项
		bt_search = (Button)findViewById(R.id.bt_search);//开始搜索按钮
		mListView = (XListView)findViewById(R.id.xListView);
		btBack.setOnClickListener(onClickListener);
		bt_Radius.setOnClickListener(onClickListener);
		bt_search.setOnClickListener(onClickListener);
		bt_type.setOnClickListener(onClickListener);
		mListView.setXListViewListener(this);
		// Building the adapter also creates a fresh dataList, so the list exists before any search
		// click reads its size.
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			mListView.setAdapter(listAdapter);
			// Pull-to-refresh stays off; only load-more paging is used.
			mListView.setPullRefreshEnable(false);
		}
		mListView.setVisibility(View.GONE);
		_strSim = AppInfo.getSim(ctx);
	}
	
	/**
	 *<p>功能，按钮事件</p>
	 */
	OnClickListener onClickListener = new OnClickListener() {
		
		// Every button and every popup row shares this listener and is told apart by view id.
		@Override
		public void onClick(View v) {
			// 后退
			if(v.getId() == R.id.btBack){
				finish();
			}else if (v.getId() == R.id.bt_type) {
				// Tapping a dropdown button while its popup is open closes it; otherwise a new
				// popup is built and anchored under the button.
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
				} else {
					initmPopupWindowView("TYPE");
					popupwindow.showAsDropDown(v, 0, 0);
				}
			}else if (v.getId() == R.id.bt_Radius) {
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
				} else {
					initmPopupWindowView("RADIUS");
					popupwindow.showAsDropDown(v, 0, 0);
				}
			}else if (v.getId() == R.id.bt_search) {
				// Creating a new adapter replaces dataList with an empty list, so the clear and
				// notify that follow reset the view to no rows before the new query.
				if (dataList.size() > 0) {
					listAdapter = null;
					listAdapter = new ListAdapter();
					mListView.setAdapter(listAdapter);
					dataList.clear();
					listAdapter.notifyDataSetChanged();
				}
				mListView.setVisibility(View.GONE);
				//设置分页来加载更多
				mListView.setPullLoadEnable(true);
				Show_ProgressDialog("正在获取数据");
				// Query values come from the button labels, not from stored selections; e.g. a
				// radius button showing "2Km" yields range "2", and a label that matches no case
				// yields an empty string.
				s_type = selectValue(bt_type.getText().toString());
				s_radius = getRadius(bt_Radius.getText().toString().trim());
				// A new search always starts at page 1.
				requestCount(1);
				
			}else if(v.getId() == R.id.lHotel){				
				// Row clicks dismiss the popup and write the chosen label onto the button; nothing
				// is sent until search is pressed.
				popupwindow.dismiss();
				bt_type.setText("酒店");
			}else if(v.getId() == R.id.lRestaurant){				
				popupwindow.dismiss();
				bt_type.setText("餐馆");
			}else if(v.getId() == R.id.lBank){				
				popupwindow.dismiss();
				bt_type.setText("银行");
			}else if(v.getId() == R.id.lHospital){				
				popupwindow.dismiss();
				bt_type.setText("医院");
			}else if(v.getId() == R.id.lBusStop){				
				popupwindow.dismiss();
				bt_type.setText("公交站");
			}else if(v.getId() == R.id.l1km){				
				popupwindow.dismiss();
				bt_Radius.setText("1Km");
			}else if(v.getId() == R.id.l2km){				
				popupwindow.dismiss();
				bt_Radius.setText("2Km");
			}else if(v.getId() == R.id.l5km){				
				popupwindow.dismiss();
				bt_Radius.setText("5Km");
			} 
			
		}
	};
	
	/**
	 *<p>功能，弹出框</p>
	 */
	public void initmPopupWindowView(String type) {
		View customView = null;
		// "TYPE" builds the five-type list; any other value builds the radius list.
		if(type.equals("TYPE")){
			customView = getLayoutInflater().inflate(R.layout.around_xiala_type, null, false);
			lHotel = (LinearLayout)customView.findViewById(R.id.lHotel);
			lRestaurant = (LinearLayout)customView.findViewById(R.id.lRestaurant);
			lBank = (LinearLayout)customView.findViewById(R.id.lBank);
			lHospital = (LinearLayout)customView.findViewById(R.id.lHospital);
			lBusStop = (LinearLayout)customView.findViewById(R.id.lBusStop);
			
			// Rows use the activity listener, so their clicks land in the id chain of
			// onClickListener.
			lHotel.setOnClickListener(onClickListener);
			lRestaurant.setOnClickListener(onClickListener);
			lBank.setOnClickListener(onClickListener);
			lHospital.setOnClickListener(onClickListener);
			lBusStop.setOnClickListener(onClickListener);
		}else{
			customView = getLayoutInflater().inflate(R.layout.around_xiala_radius, null, false);
			l1km = (LinearLayout)customView.findViewById(R.id.l1km);
			l2km = (LinearLayout)customView.findViewById(R.id.l2km);
			l5km = (LinearLayout)customView.findViewById(R.id.l5km);
			
			l1km.setOnClickListener(onClickListener);
			l2km.setOnClickListener(onClickListener);
			l5km.setOnClickListener(onClickListener);
		}
		//创建弹出框，点击外部可关闭
		popupwindow = new PopupWindow(customView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		popupwindow.setOutsideTouchable(true);
		customView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch that reaches the popup's root view dismisses it and clears the field, so
				// the next button press builds a new one; returning true consumes the touch.
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return true;
			}
		});

	}
	
	/**
	 * 显示等待框
	 * <p>Title: Show_ProgressDialog</p> 
	 */
	private void Show_ProgressDialog(String message) {
		// Each call creates a new dialog and overwrites mProccessDialog, so disPro closes only the
		// most recent one.
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		// Cancelling the dialog cancels both the pending search and the pending post request.
		mProccessDialog.setOnCancelListener(new OnCancelListener() {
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
	
	/**
	 *<p>功能，关闭等待框</p>
	 */
	private void disPro() {
		// The null check covers replies that arrive before any dialog was shown.
		if (mProccessDialog != null) {
			mProccessDialog.dismiss();
		}
	}
	
	/**
	 *<p>功能，得到发送服务器的值</p>
	 * @param text 选择
	 */
	private String selectValue(String text){
		// Maps each fixed label to the string sent to the server: type labels give keyword codes,
		// km labels give radius digits, and any other text gives "".
		String value = "";
		if("酒店".equals(text)){
			value = "1001";
		}else if("餐馆".equals(text)){
			value = "05";
		}else if("银行".equals(text)){
			value = "1601";
		}else if("医院".equals(text)){
			value = "0901";
		}else if("公交站".equals(text)){
			value = "1507";
		}else if("1Km".equals(text)){
			value = "1";
		}else if("2Km".equals(text)){
			value = "2";
		}else if("5Km".equals(text)){
			value = "5";
		}
		return value;
	}
	
	/**
	 *<p>功能，得到半径</p>
	 * @param km 选择的值
	 */
	private String getRadius(String km){
		// Only the three radius labels are recognised, e.g. "5Km" gives "5"; the caller trims the
		// button text first, and unmatched text gives "".
		String value = "";
		if("1Km".equals(km)){
			value = "1";
		}else if("2Km".equals(km)){
			value = "2";
		}else if("5Km".equals(km)){
			value = "5";
		}
		return value;
	}
	
	/**
	 *<p>功能，请求网络搜索数据</p>
	 */
	public void requestCount(int pagenum) {
		String strUrl = "";
		// Without a security key no request is made; the dialog and the list animations are
		// stopped and an error alert is shown instead.
		if (!TextUtils.isEmpty(AppInfo.security_key)) {   //有安全码的情况下  
			// Page size is fixed at 20, which toRequest and onFinish rely on: page n covers
			// results 20*(n-1)+1 through 20*n.
			strUrl = AppInfo.url_service + "?" + "keyword="+s_type+"&lon="+AppInfo.LON+"&lat="+AppInfo.LAT+"&range="+s_radius+"&pagesize="+20+"&pagenum="+pagenum;
			// Service id "17" is what onFinish uses to route the reply to the search branch.
			oNet = new NetGet(strUrl, AppInfo.terminal_code, "17", AppInfo.security_key);
			oNet.setListener(this);
			oNet.requestData(this);
		} else {
			disPro();
			mListView.stopRefresh();
			mListView.stopLoadMore();
			showExitGameAlert("请求参数错误!", false, "");
		}
	}
	
	/**
	 * 收藏POI
	 * <p>Title: Store</p> 
	 * <p>Description:Store POI to Server </p> 
	 * @param poi
	 */
	public void toSendStore(PoisInfo poi){
		// The dialog is shown before the key check, which is why the else branch has to close it.
		Show_ProgressDialog("正在收藏数据");
		String strUrl = "";
		if (!TextUtils.isEmpty(AppInfo.security_key)) {
			JSONObject json = new JSONObject();
			try {
				// A JSONException here leaves the object partly filled, and the request is still
				// sent.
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
			// The JSON text is appended after "?" and sent with service id "12".
			strUrl = AppInfo.url_service + "?" + json.toString();
			oNetPost = new NetPost(strUrl, AppInfo.terminal_code, "12", AppInfo.security_key);
			oNetPost.setListener(this);
			oNetPost.requestData(this);
		} else {
			disPro();
			showExitGameAlert("请求参数错误!", false, "");
		}		
	}
	
	 /**
	  * 格式 [经度,纬度]
	  *<p>功能，发送目的地</p>
	  */
	private void toSendTocarMsg(String des,String vin){
		String strUrl = "";
		JSONObject json = new JSONObject();
		try {
			// des is the readable name and address with "[lon,lat]" appended by the caller in
			// showExitGameAlert.
			json.put("Description", des);
			json.put("vin", vin);
		} catch (JSONException ex) {
		}
		strUrl = AppInfo.url_service + "?" + json.toString();
		// Service id "27" routes the reply to the send-to-car branch of onFinish.
		oNetPost = new NetPost(strUrl, AppInfo.terminal_code, "27", AppInfo.security_key);
		Log.i("URL+++++++++++", strUrl);
		oNetPost.setListener(this);
		oNetPost.requestData(this);
		Show_ProgressDialog("正在发送...");
	}
	
	/**
	 * Hour and minute strings reused by onLoad to format the refresh time.
	 */
	private String strHours = "";
	private String strMinutes = "";
	/**
	 * <p>Title: onLoad</p> 
	 * <p>Description:停止刷新 </p> 
	 */
	private void onLoad() {

		mListView.stopRefresh();
		mListView.stopLoadMore();
		Date date = new Date();
		// Zero-padding gives two digits for each part, e.g. 9:05 becomes "09:05".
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
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

	/**
	 * 网络请求取消
	 */
	@Override
	public void onCancel() {
		// Stops both pull animations so the list does not stay in a loading state.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/**
	 *根据返回的类型请求网络
	 * @param ozData 数据
	 * @param code 返回码
	 * @param sid 服务ID
	 */
	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		//关闭进度条
		disPro();
		// Both sid and code are read as colon-separated text and only the part after the first
		// colon is used, e.g. "x:17" gives "17"; limit -1 keeps a trailing empty part, so "x:"
		// yields an empty second part, which the checks below skip.
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);
		String soap = "";
		// An empty service id leaves the reply unhandled apart from closing the dialog.
		if (!TextUtils.isEmpty(_sid[1])) {
			//搜索
			if ("17".equals(_sid[1].trim())) {
				if (!TextUtils.isEmpty(_code[1])) {
					// 返回请求成功
					if ("0200".equals(_code[1].trim())) {
						// 得到返回数据
						if (ozData != null) {
							try {
								soap = new String(ozData);
								//转化
								if (lstPois == null) {
									lstPois = new ArrayList<PoisInfo>();
								}
								lstPois.clear();
								JSONObject jsonObj = new JSONObject(soap);
								JSONArray numberList = jsonObj.getJSONArray("Pois");
								int sum = numberList.length();
								for (int i = 0; i < sum; i++) {
									PoisInfo poi = new PoisInfo();
									// Every key is read with getString, so a result missing any of
									// them throws JSONException and the whole page ends in the
									// failure alert.
									poi.setAddress(numberList.getJSONObject(i).getString("Address"));
									poi.setCity(numberList.getJSONObject(i).getString("City"));
									poi.setDistance(numberList.getJSONObject(i).getString("Distance"));
									poi.setDistrict(numberList.getJSONObject(i).getString("District"));
									poi.setLat(numberList.getJSONObject(i).getString("Lat"));
									poi.setLon(numberList.getJSONObject(i).getString("Lon"));
									poi.setName(numberList.getJSONObject(i).getString("Name"));
									poi.setPOIID(numberList.getJSONObject(i).getString("POIID"));
									poi.setProvince(numberList.getJSONObject(i).getString("Province"));
									poi.setTel(numberList.getJSONObject(i).getString("Tel"));
									lstPois.add(poi);
								}
								if (listAdapter == null) {
									listAdapter = new ListAdapter();
									mListView.setAdapter(listAdapter);
								}
								
								// strf "0" prepends the page as a refresh and updates the refresh
								// time; any other value appends it, and an empty page only
								// switches load-more off.
								if ("0".equals(strf)) {
									listAdapter.addData(lstPois, true);
									onLoad();
								} else {
									if (lstPois.size() == 0) {
										mListView.setPullLoadEnable(false);
									} else {
										// This is where the list is made visible, when a page with
										// results is appended.
										mListView.setVisibility(View.VISIBLE);
										listAdapter.addData(lstPois, false);
										mListView.stopLoadMore();
									}
								}
								// A page shorter than 20 is treated as the last one; e.g. 13
								// results disable load-more, while exactly 20 keep it on.
								if(lstPois.size()<20){
									mListView.setPullLoadEnable(false);
								}else{
									mListView.setPullLoadEnable(true);
								}
								listAdapter.notifyDataSetChanged();
							} catch (JSONException e) {
								mListView.stopRefresh();
								mListView.stopLoadMore();
								showExitGameAlert("获取数据失败！", false, "");
							}
						}
					} else if ("0204".equals(_code[1].trim())) {
						// "0204" on a search stops paging without an alert.
						mListView.stopRefresh();
						mListView.stopLoadMore();
						mListView.setPullLoadEnable(false);
					} else if ("0400".equals(_code[1].trim())) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("请求参数格式或参数内容错误！", false, "");
					} else if ("0404".equals(_code[1].trim())) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						// The "tologin" type makes the alert's OK button return to Login.
						showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
					} else if ("0500".equals(_code[1].trim())) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("服务器内部错误！", false, "");
					} else if ("0402".equals(_code[1].trim())) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("用户身份验证错误！", false, "");
					} else if ("0403".equals(_code[1].trim())) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
					} else if ("0405".equals(_code[1].trim())) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("验证码错误！", false, "");
					} else if ("0406".equals(_code[1].trim())) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("机器码错误！", false, "");
					}
				} else {
					// An empty return code is treated as a failed search.
					mListView.stopRefresh();
					mListView.stopLoadMore();
					showExitGameAlert("获取数据失败！", false, "");
				}
			}else if ("12".equals(_sid[1].trim())) {
				//收藏POI	
				if (!TextUtils.isEmpty(_code[1])) {
					// 返回请求成功
					if ("0200".equals(_code[1].trim())) {
						// Favorite replies only produce alerts and leave the list unchanged;
						// "0208" reports an item that is already favorited.
						showExitGameAlert("收藏成功！", false, "");
					} else if ("0204".equals(_code[1].trim())) {
						showExitGameAlert("服务器处理了请求，但没有得到结果！", false, "");
					} else if ("0400".equals(_code[1].trim())) {
						showExitGameAlert("请求参数格式或参数内容错误！", false, "");
					} else if ("0404".equals(_code[1].trim())) {
						showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
					} else if ("0500".equals(_code[1].trim())) {
						showExitGameAlert("服务器内部错误！", false, "");
					} else if ("0402".equals(_code[1].trim())) {
						showExitGameAlert("用户身份验证错误！", false, "");
					} else if ("0403".equals(_code[1].trim())) {
						showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
					} else if ("0405".equals(_code[1].trim())) {
						showExitGameAlert("验证码错误！", false, "");
					} else if ("0406".equals(_code[1].trim())) {
						showExitGameAlert("机器码错误！", false, "");
					} else if ("0208".equals(_code[1].trim())) {
						showExitGameAlert("已经收藏了！", false, "");
					}
				} else {
					showExitGameAlert("收藏失败！", false, "");
				}
			}else if ("27".equals(_sid[1].trim())) {
				//发送到车机
				if (!TextUtils.isEmpty(_code[1])) {
					// 返回请求成功
					if ("0200".equals(_code[1].trim())) {
						// Send-to-car replies likewise only produce alerts.
						showExitGameAlert("发送成功！", false, "");
					} else if ("0204".equals(_code[1].trim())) {
						showExitGameAlert("服务器处理了请求，但没有得到结果！", false, "");
					} else if ("0400".equals(_code[1].trim())) {
						showExitGameAlert("请求参数格式或参数内容错误！", false, "");
					} else if ("0404".equals(_code[1].trim())) {
						showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
					} else if ("0500".equals(_code[1].trim())) {
						showExitGameAlert("服务器内部错误！", false, "");
					} else if ("0402".equals(_code[1].trim())) {
						showExitGameAlert("用户身份验证错误！", false, "");
					} else if ("0403".equals(_code[1].trim())) {
						showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
					} else if ("0405".equals(_code[1].trim())) {
						showExitGameAlert("验证码错误！", false, "");
					} else if ("0406".equals(_code[1].trim())) {
						showExitGameAlert("机器码错误！", false, "");
					}
				} else {
					showExitGameAlert("发送失败！", false, "");
				}
			}
		}
	}
	
   /**
    * 网络请求失败
    * <p>Title: onError</p> 
    */
	@Override
	public void onError() {
		// Any network failure closes the dialog, stops the list animations and shows a connection
		// alert.
		disPro();
		//停止加载
		mListView.stopRefresh();
		mListView.stopLoadMore();
		showExitGameAlert("网络连接失败，请检查网络!", false, "");
	}
	/**
	 *重写网络监听 
	 * @param neworold 请求之后发送传递的字符
	 * @param id 服务ID
	 */
	@Override
	public void toRequest(String neworold, String id) {
		//加载更多
		if ("1".equals(neworold)) {
			// The next page number comes from the loaded count, assuming full pages of 20; e.g. 40
			// loaded items give page 3, and 0 give page 1.
			int pagenum = dataList.size()/20 + 1;			
			requestCount(pagenum);
		}
	}
	
	/**
	 * 适配器
	 *<p>Title ListAdapter.java</p>
	 *<p>Description:列表适配器</p>
	 */
	class ListAdapter extends BaseAdapter {

		public ListAdapter() {

			// Constructing an adapter replaces the activity's dataList with a new empty list, so
			// every adapter swap also discards earlier results.
			dataList = new ArrayList<PoisInfo>();
		}

		public void addData(List<PoisInfo> newData, boolean isNew) {
			// isNew puts the batch at the top of the list; otherwise it goes at the end.
			if (isNew) {
				dataList.addAll(0, newData);
			} else {
				dataList.addAll(dataList.size(), newData);
			}
		}

		public int getCount() {
			int count = 0;
			if (dataList != null) {
				count = dataList.size();
			}
			return count;
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the POI; rows read dataList directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {			
			final int p = position;
			LinearLayout linearLayout = null;
			// Recycled rows are reused, but child views are looked up again on every call.
			if (convertView == null) {
				linearLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.around_poi_item, null);
				convertView = linearLayout;
			} else {
				linearLayout = (LinearLayout) convertView;
			}
			
			TextView txtName = (TextView) linearLayout.findViewById(R.id.txtName);
			TextView txtDistance = (TextView) linearLayout.findViewById(R.id.txtDistance);
			TextView textAddr = (TextView) linearLayout.findViewById(R.id.textAddr);
			TextView txtPone = (TextView) linearLayout.findViewById(R.id.txtPone);
			ImageView iamgeStore = (ImageView) linearLayout.findViewById(R.id.iamgeStore);
			ImageView iamgeShare = (ImageView) linearLayout.findViewById(R.id.iamgeShare);
			ImageView iamgeSendToCar = (ImageView) linearLayout.findViewById(R.id.iamgeSendToCar);
			// The send-to-car icon and its enabled state follow AppInfo.vinIsSendtoCar, checked
			// for each row.
			if(AppInfo.vinIsSendtoCar(ctx)){
				iamgeSendToCar.setImageResource(R.drawable.pic_sendtocar_normal);
				iamgeSendToCar.setEnabled(true);
			}else{
				iamgeSendToCar.setImageResource(R.drawable.pic_sendtocar);
				iamgeSendToCar.setEnabled(false);
			}
			if (dataList != null && dataList.size() > 0) {
				txtName.setText(dataList.get(p).getName());
				txtDistance.setText(dataList.get(p).getDistance()+"M");
				textAddr.setText("地址："+dataList.get(p).getProvince()+dataList.get(p).getCity()
	            		+dataList.get(p).getDistrict()+dataList.get(p).getAddress());
	            txtPone.setText("电话："+dataList.get(p).getTel());
			}
			
			// Click handlers capture the row position and read dataList at click time, so they act
			// on whatever item sits at that position then.
			iamgeStore.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toSendStore(dataList.get(p));
				}
			});
			iamgeShare.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Share passes a description text, an empty MapURL and "lon,lat" to PosShare,
					// using ACTIVITY_ADDRFRIENDS as the request code.
					Intent oIntent = new Intent();
					oIntent.putExtra("Description", dataList.get(p).getName()
					+" 地址："+dataList.get(p).getProvince()+dataList.get(p).getCity()
            		+dataList.get(p).getDistrict()+dataList.get(p).getAddress()
            		+" 电话："+dataList.get(p).getTel());
					oIntent.putExtra("MapURL", "");
					
					oIntent.putExtra("Point", dataList.get(p).getLon()+","
								+dataList.get(p).getLat());				
					oIntent.setClass(AroundSearch.this, PosShare.class);
					startActivityForResult(oIntent,ACTIVITY_ADDRFRIENDS);
				}
			});
			iamgeSendToCar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showExitGameAlert("您确定Send to car吗？", true, "27");
					// The position is read by the dialog's OK handler, which runs only on a later
					// tap, so storing it after showing the dialog is still in time.
					sendtocarpos = p;
				}
			});
			return convertView;
		}
	}
	
	/**
	 *<p>功能，弹出框</p>
	 */
	private void showExitGameAlert(String msg, boolean isShow, final String type) {
		// Nothing is shown unless AppInfo.isTopActivity reports this activity as the one in front.
		if (AppInfo.isTopActivity(ctx, AroundSearch.this.getClass().getName())) {
			final AlertDialog dlg = new AlertDialog.Builder(AroundSearch.this).create();
			dlg.show();
			// Non-cancelable, so only OK or Cancel close it.
			dlg.setCancelable(false);
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_show_yes_no);
			RelativeLayout relayout = (RelativeLayout) window.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
			BitmapDrawable bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			// 确定按钮
			Button ok = (Button) window.findViewById(R.id.btOk);
			ok.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// 重新登录
					if ("tologin".equals(type)) {
						dlg.dismiss();						
						AroundSearch.this.finish();
						Intent oIntent = new Intent();
						oIntent.setClass(AroundSearch.this, Login.class);
						startActivity(oIntent);
					}else if("27".equals(type)){		
						dlg.dismiss();						
						// The car message is the row's name and address followed by "[lon,lat]",
						// sent with the value from AppInfo.getSim.
						toSendTocarMsg(dataList.get(sendtocarpos).getName()
								+" 地址："+dataList.get(sendtocarpos).getProvince()+dataList.get(sendtocarpos).getCity()
			            		+dataList.get(sendtocarpos).getDistrict()+dataList.get(sendtocarpos).getAddress()
			            		+"["+dataList.get(sendtocarpos).getLon()+","
								+dataList.get(sendtocarpos).getLat()+"]",AppInfo.getSim(ctx));
					}else {
						dlg.dismiss();
					}
				}
			});
			Button cancel = (Button) window.findViewById(R.id.btCancel);
			// Cancel is shown only when isShow is true, which in this class is the send-to-car
			// confirmation.
			if (isShow) {
				cancel.setVisibility(View.VISIBLE);
			} else {
				cancel.setVisibility(View.GONE);
			}
			cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dlg.dismiss();
				}
			});
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Both pending requests are cancelled before the activity is torn down.
		if (oNetPost != null) {
			oNetPost.cancelRequest();
		}
		if (oNet != null) {
			oNet.cancelRequest();
		}
		super.onDestroy();
		AppInfo.gc();
	}
	
}
