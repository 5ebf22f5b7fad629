/*
 * Shows a list of saved points of interest fetched from a remote service, 20 rows per page, and
 * lets the user multi-select rows and delete them, share a row through another screen, or send a
 * row to a vehicle. onCreate builds the views and fires the first list request. Each request is a
 * NetGet or NetPost with this activity as listener. onFinish routes each reply by the service code
 * after the colon in sid and by the result code after the colon in code. The row list dataList is
 * created by ListAdapter and shared with it. IDS and sendtocarpos carry the user's choice into the
 * OK button of showExitGameAlert, which then issues the delete or send-to-car request.
 */
package com.neusoft.MainCtrl.PoiCollection;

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
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.Map.AroundSearch.PoisInfo;
import com.neusoft.Map.ShareFriends.PosShare;
import com.neusoft.NewsCenter.XListView;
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
 * Acts as both the list's scroll listener and the network listener, so list callbacks and request
 * callbacks (onFinish, onError, onCancel) all arrive in this one activity.
 */
public class PoiCollection extends BaseActivity implements
		XListView.IXListViewListener, NetListener {
	// region---------------系统变量-------------------
	private Context ctx;// 上下文

	/**
	 * Request code used when the share screen is started for a result.
	 */
	public final int ACTIVITY_ADDRFRIENDS = 9;
	// 分享功能参数
	// region---------------页面控件-------------------
	private LinearLayout lay00;// 背景

	private Button btBack;// 返回按钮
	private Button btDel;// 删除按钮

	/**
	 * Load-more is enabled and pull-down refresh is disabled in initValues; onFinish turns
	 * load-more off once no further pages are expected.
	 */
	private XListView mListView = null;// LiskView对象

	// endregion
	private ProgressDialog mProccessDialog = null;// 等待框
	// region---------------业务变量-------------------
	private NetGet oNet;// 发送对象
	/**
	 * Set only by toSendTocarMsg; kept in a field so the progress-dialog cancel and onDestroy can
	 * abort the POST.
	 */
	private NetPost oNetPost;// 发送对象

	private ListAdapter listAdapter = null;
	/**
	 * Rows shown by ListAdapter. The ListAdapter constructor assigns a new empty list here, so it
	 * stays null until initValues has run.
	 */
	public List<PoisInfo> dataList = null;
	/**
	 * "0" after the first-page request and "1" after a paging request from toRequest; onFinish
	 * reads it to decide whether parsed rows are prepended or appended.
	 */
	private String strf = "";
	private Handler mHandler;
	// endregion

	int selectViewItemId = -1;

	private String _strSim = "";

	/**
	 * Drives the two-press delete button: false means the next press reveals the check boxes, true
	 * means the next press collects the checked rows.
	 */
	private boolean isClickBtdel = false;
	/**
	 * Message code posted to handler once the list holds rows, which makes the delete button
	 * visible.
	 */
	private int what_del_show = 0;
	/**
	 * Comma-separated POIIDs of the checked rows; built by the delete button and consumed by the
	 * OK button of an alert of type "13".
	 */
	private String IDS = "";

	// endregion

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 上下文
		ctx = this;

		// 加载布局文件
		setContentView(R.layout.poi_collection);

		// region ----------------------------初始化变量----------------------------
		initValues();
		// endregion
		_strSim = AppInfo.getSim(ctx);// 获取sim卡号
		// Must follow initValues, because the reply handler works through mListView and
		// listAdapter.
		firstToSend();
	}

	// region ----------------------------流程控制----------------------------

	private void initValues() {
		// 背景
		lay00 = (LinearLayout) findViewById(R.id.lay00);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);

		btBack = (Button) findViewById(R.id.btBack);

		btDel = (Button) findViewById(R.id.btDel);

		mListView = (XListView) findViewById(R.id.xListView);
		// 设置 可加载更多
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		// The adapter is created only once here; its constructor also resets dataList to an empty
		// list.
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			mListView.setAdapter(listAdapter);
			mListView.setPullRefreshEnable(false);// 禁用下拉刷新

		}

		btBack.setOnClickListener(onClickListener);
		btDel.setOnClickListener(onClickListener);
	}

	/**
	 * Back closes the screen; the delete button works in two presses. Example: rows with POIID "5"
	 * checked, "7" unchecked and "9" checked build "5,9," on the second press, which is trimmed to
	 * "5,9" before a confirmation alert of type "13" opens. If no row is checked, the second press
	 * only leaves selection mode.
	 */
	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btBack) {
				finish();
			} else if (v.getId() == R.id.btDel) {
				if (isClickBtdel == false) {
					listAdapter.setShowBtdel(true);
					listAdapter.notifyDataSetChanged();
					isClickBtdel = true;
				} else {
					IDS = "";
					if (dataList.size() > 0) {
						for (PoisInfo info : dataList) {
							if (info.isCheck()) {
								IDS += info.getPOIID() + ",";
							}
						}
					}
					if (!TextUtils.isEmpty(IDS)) {
						// Drops the trailing comma left by the loop.
						IDS = IDS.substring(0, IDS.length() - 1);
					} else {
						listAdapter.setShowBtdel(false);
						listAdapter.notifyDataSetChanged();
						isClickBtdel = false;
						return;
					}
					showExitGameAlert("\u60a8\u786e\u5b9a\u5220\u9664\u5417\uff1f", true, "13");
				}
			}
		}
	};

	/**
	 * Requests the first page with an empty id and sets strf to "0", so onFinish prepends the
	 * reply and applies the page-size check.
	 */
	private void firstToSend() {

		requestCount("0", "");
		strf = "0";
		Show_ProgressDialog("\u6b63\u5728\u83b7\u53d6\u6570\u636e\uff0c\u8bf7\u7b49\u5f85...");

	}

	/**
	 * Sends the id list with service code 13, whose reply onFinish handles by removing the checked
	 * rows. Without a security key it shows an alert and sends nothing.
	 */
	public void requestDel(String ids) {
		if (!TextUtils.isEmpty(AppInfo.security_key)) {

			String strUrl = AppInfo.url_service + "?id=" + ids;
			oNet = new NetGet(strUrl, AppInfo.terminal_code, "13",
					AppInfo.security_key);
			oNet.setListener(this);
			oNet.requestData(this);
			Show_ProgressDialog("\u6b63\u5728\u5220\u9664,\u8bf7\u7b49\u5f85...");

		} else {
			disPro();
			showExitGameAlert("\u8bf7\u6c42\u53c2\u6570\u9519\u8bef!", false, "");
		}
	}

	/**
	 * Creates a new dialog on every call and keeps only the latest in mProccessDialog, so disPro
	 * dismisses only that one. Cancelling it aborts whichever requests are currently held in oNet
	 * and oNetPost.
	 */
	private void Show_ProgressDialog(String message) {
		// 等待框
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		mProccessDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// 处理取消等待框事件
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
	 * The null check covers calls made before any dialog has been created.
	 */
	private void disPro() {
		// 让等待框消失
		if (mProccessDialog != null) {
			mProccessDialog.dismiss();
		}
	}

	/**
	 * Asks for one page of 20 rows with service code 14, the code that onFinish parses into rows.
	 * id is the collection ID of the last row already shown, or empty for the first page. With no
	 * security key, nothing is sent and no alert is shown.
	 */
	public void requestCount(String f, String id) {
		if (!TextUtils.isEmpty(AppInfo.security_key)) {

			String strUrl = AppInfo.url_service + "?pagesize=" + 20
					+ "&id=" + id;
			oNet = new NetGet(strUrl, AppInfo.terminal_code, "14",
					AppInfo.security_key);
			oNet.setListener(this);
			oNet.requestData(this);

		}
	}

	/**
	 * The dialog is shown before the key check, so the else branch dismisses it again. The query
	 * is built from the POI's fields using service code 15; onFinish has no branch for 15, so that
	 * reply only dismisses the dialog.
	 */
	public void toSendShare(PoisInfo poi) {
		Show_ProgressDialog("\u6b63\u5728\u5206\u4eab\u6570\u636e");
		if (!TextUtils.isEmpty(AppInfo.security_key)) {

			String strUrl = AppInfo.url_service + "?POIID=" + poi.getPOIID()
					+ "&Name=" + poi.getName() + "&Lon=" + poi.getLon() + "&Lat="
					+ poi.getLat() + "&Province=" + poi.getProvince() + "&City="
					+ poi.getCity() + "&District=" + poi.getDistrict()
					+ "&Address=" + poi.getAddress() + "&Tel=" + poi.getTel();
			oNet = new NetGet(strUrl, AppInfo.terminal_code, "15",
					AppInfo.security_key);
			oNet.setListener(this);
			oNet.requestData(this);

		} else {
			disPro();
			showExitGameAlert("\u8bf7\u6c42\u53c2\u6570\u9519\u8bef!", false, "");
		}

	}

	/**
	 * Packs the description and vin into a JSON object, appends it after '?' and posts it with
	 * service code 27. Putting string values under non-null keys does not throw, so the catch
	 * stays empty.
	 */
	private void toSendTocarMsg(String des, String vin) {

		JSONObject json = new JSONObject();
		try {
			json.put("Description", des);
			json.put("vin", vin);
		} catch (JSONException e) {
		}
		String strUrl = AppInfo.url_service + "?" + json.toString();

		oNetPost = new NetPost(strUrl, AppInfo.terminal_code, "27",
				AppInfo.security_key);
		Log.i("URL+++++++++++", strUrl);
		oNetPost.setListener(this);
		oNetPost.requestData(this);
		Show_ProgressDialog("\u6b63\u5728\u53d1\u9001...");
	}

	private String strHours = "";
	private String strMinutes = "";

	/**
	 * Stops both list animations and stamps the time as zero-padded HH:mm. Example: 9:05 gives
	 * "09" and "05", which become "09:05".
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// 刷新时间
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
	 * Left empty because pull-down refresh is disabled in initValues.
	 */
	@Override
	public void onRefresh() {
		// 下拉刷新

	}

	/**
	 * Does nothing here; requests for older rows are issued from toRequest.
	 */
	@Override
	public void onLoadMore() {

		// 上拉加载

	}

	/**
	 * Called when a request is cancelled; only the list animations need stopping, since the
	 * cancelled dialog is already gone.
	 */
	@Override
	public void onCancel() {
		// 进度条取消

		mListView.stopRefresh();
		mListView.stopLoadMore();

	}

	/**
	 * Any failed request ends the same way: dialog closed, list animations stopped, and an alert
	 * with no follow-up action.
	 */
	@Override
	public void onError() {
		// 与服务器连接失败
		disPro();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		showExitGameAlert("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc!", false, "");
	}

	// endregion

	// region----------------------------自定义函数----------------------------
	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		// 关闭等待框
		disPro();
		// A limit of -1 keeps trailing empty fields, so an empty code after the colon still yields
		// element [1]. Example: sid "a:14" gives _sid[1] "14".
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);

		if (!TextUtils.isEmpty(_sid[1])) {
			if ("14".equals(_sid[1].trim())) {
				if (!TextUtils.isEmpty(_code[1])) {
					if ("0200".equals(_code[1].trim())) {
						// 成功
						if (ozData != null) {
							try {
								// Decodes the reply with the platform default charset.
								String soap = new String(ozData);
								List<PoisInfo> lstPois = null;
								if (lstPois == null)
									lstPois = new ArrayList<PoisInfo>();
								lstPois.clear();

								// Expects an object holding a "Pois" array in which every entry
								// has all eleven keys. Any missing key throws JSONException, which
								// is caught below and shown as a failure alert.
								JSONObject numListsJsonObject = new JSONObject(
										soap);
								JSONArray numberList = numListsJsonObject
										.getJSONArray("Pois");
								int sum = numberList.length();

								for (int i = 0; i < sum; i++) {
									PoisInfo poi = new PoisInfo();
									poi.setTime(numberList.getJSONObject(i)
											.getString("Time"));
									poi.setCollectionID(numberList
											.getJSONObject(i).getString("ID"));
									poi.setAddress(numberList.getJSONObject(i)
											.getString("Address"));
									poi.setCity(numberList.getJSONObject(i)
											.getString("City"));
									poi.setDistrict(numberList.getJSONObject(i)
											.getString("District"));
									poi.setLat(numberList.getJSONObject(i)
											.getString("Lat"));
									poi.setLon(numberList.getJSONObject(i)
											.getString("Lon"));
									poi.setName(numberList.getJSONObject(i)
											.getString("Name"));
									poi.setPOIID(numberList.getJSONObject(i)
											.getString("POIID"));
									poi.setProvince(numberList.getJSONObject(i)
											.getString("Province"));
									poi.setTel(numberList.getJSONObject(i)
											.getString("Tel"));
									lstPois.add(poi);
								}

								// Guards a reply that arrives before the adapter exists.
								if (listAdapter == null) {
									listAdapter = new ListAdapter();
									mListView.setAdapter(listAdapter);
								}
								// First page: rows are prepended. Fewer than 20 rows means there
								// is no further page, so load-more is turned off; for example, 12
								// rows disables it.
								if ("0".equals(strf)) {
									listAdapter.addData(lstPois, true);
									if (lstPois != null) {
										if (lstPois.size() < 20) {
											mListView.setPullLoadEnable(false);
										}
									}
									onLoad();
								} else {
									// Later page: an empty page turns load-more off; otherwise the
									// rows are appended to the end.
									if (lstPois.size() == 0) {
										mListView.setPullLoadEnable(false);
									} else {
										mListView.setVisibility(View.VISIBLE);
										listAdapter.addData(lstPois, false);
										mListView.stopLoadMore();
									}

								}
								listAdapter.notifyDataSetChanged();
							} catch (JSONException e) {

								mListView.stopRefresh();
								mListView.stopLoadMore();
								showExitGameAlert("\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff01", false, "");
							}

						}
					} else if ("0204".equals(_code[1].trim())) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						mListView.setPullLoadEnable(false);

					} else if ("0400".equals(_code[1].trim())) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("\u8bf7\u6c42\u53c2\u6570\u683c\u5f0f\u6216\u53c2\u6570\u5185\u5bb9\u9519\u8bef\uff01", false, "");
					} else if ("0404".equals(_code[1].trim())) {

						mListView.stopRefresh();
						mListView.stopLoadMore();

						// Type "tologin" makes the alert's OK button close this screen and open
						// Login.
						showExitGameAlert("\u7528\u6237\u767b\u5f55\u5df2\u8d85\u65f6\uff0c\u9700\u8981\u91cd\u65b0\u767b\u5f55\uff01", false, "tologin");
					} else if ("0500".equals(_code[1].trim())) {

						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("\u670d\u52a1\u5668\u5185\u90e8\u9519\u8bef\uff01", false, "");

					} else if ("0402".equals(_code[1].trim())) {
						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("\u7528\u6237\u8eab\u4efd\u9a8c\u8bc1\u9519\u8bef\uff01", false, "");
					} else if ("0403".equals(_code[1].trim())) {

						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("\u7528\u6237\u5df2\u7ecf\u6b20\u8d39\uff0c\u65e0\u6cd5\u4f7f\u7528\u670d\u52a1\uff01", false, "");
					} else if ("0405".equals(_code[1].trim())) {

						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("\u9a8c\u8bc1\u7801\u9519\u8bef\uff01", false, "");
					} else if ("0406".equals(_code[1].trim())) {

						mListView.stopRefresh();
						mListView.stopLoadMore();
						showExitGameAlert("\u673a\u5668\u7801\u9519\u8bef\uff01", false, "");
					}
				} else {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					showExitGameAlert("\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff01", false, "");
				}

			} else if ("13".equals(_sid[1].trim())) {
				if (!TextUtils.isEmpty(_code[1])) {
					if ("0200".equals(_code[1].trim())) {
						List<PoisInfo> listsInfos = new ArrayList<PoisInfo>();
						for (PoisInfo info : this.dataList) {
							if (info.isCheck()) {
								listsInfos.add(info);
							}
						}
						this.dataList.removeAll(listsInfos);
						listAdapter.notifyDataSetChanged();
					} else if ("0204".equals(_code[1].trim())) {
						showExitGameAlert("\u670d\u52a1\u5668\u5904\u7406\u4e86\u8bf7\u6c42\uff0c\u4f46\u6ca1\u6709\u5f97\u5230\u7ed3\u679c\uff01", false, "");
					} else if ("0400".equals(_code[1].trim())) {
						showExitGameAlert("\u8bf7\u6c42\u53c2\u6570\u683c\u5f0f\u6216\u53c2\u6570\u5185\u5bb9\u9519\u8bef\uff01", false, "");
					} else if ("0404".equals(_code[1].trim())) {
						showExitGameAlert("\u7528\u6237\u767b\u5f55\u5df2\u8d85\u65f6\uff0c\u9700\u8981\u91cd\u65b0\u767b\u5f55\uff01", false, "tologin");
					} else if ("0500".equals(_code[1].trim())) {
						showExitGameAlert("\u670d\u52a1\u5668\u5185\u90e8\u9519\u8bef\uff01", false, "");
					} else if ("0402".equals(_code[1].trim())) {
						showExitGameAlert("\u7528\u6237\u8eab\u4efd\u9a8c\u8bc1\u9519\u8bef\uff01", false, "");
					} else if ("0403".equals(_code[1].trim())) {
						showExitGameAlert("\u7528\u6237\u5df2\u7ecf\u6b20\u8d39\uff0c\u65e0\u6cd5\u4f7f\u7528\u670d\u52a1\uff01", false, "");
					} else if ("0405".equals(_code[1].trim())) {
						showExitGameAlert("\u9a8c\u8bc1\u7801\u9519\u8bef\uff01", false, "");
					} else if ("0406".equals(_code[1].trim())) {
						showExitGameAlert("\u673a\u5668\u7801\u9519\u8bef\uff01", false, "");
					}
				} else {
					showExitGameAlert("\u522a\u9664POI\u5931\u8d25\uff01", false, "");
				}
			} else if ("27".equals(_sid[1].trim())) {
				if (!TextUtils.isEmpty(_code[1])) {
					if ("0200".equals(_code[1].trim())) {
						showExitGameAlert("\u53d1\u9001\u6210\u529f\uff01", false, "");

					} else if ("0204".equals(_code[1].trim())) {
						showExitGameAlert("\u670d\u52a1\u5668\u5904\u7406\u4e86\u8bf7\u6c42\uff0c\u4f46\u6ca1\u6709\u5f97\u5230\u7ed3\u679c\uff01", false, "");
					} else if ("0400".equals(_code[1].trim())) {
						showExitGameAlert("\u8bf7\u6c42\u53c2\u6570\u683c\u5f0f\u6216\u53c2\u6570\u5185\u5bb9\u9519\u8bef\uff01", false, "");
					} else if ("0404".equals(_code[1].trim())) {
						showExitGameAlert("\u7528\u6237\u767b\u5f55\u5df2\u8d85\u65f6\uff0c\u9700\u8981\u91cd\u65b0\u767b\u5f55\uff01", false, "tologin");
					} else if ("0500".equals(_code[1].trim())) {
						showExitGameAlert("\u670d\u52a1\u5668\u5185\u90e8\u9519\u8bef\uff01", false, "");
					} else if ("0402".equals(_code[1].trim())) {
						showExitGameAlert("\u7528\u6237\u8eab\u4efd\u9a8c\u8bc1\u9519\u8bef\uff01", false, "");
					} else if ("0403".equals(_code[1].trim())) {
						showExitGameAlert("\u7528\u6237\u5df2\u7ecf\u6b20\u8d39\uff0c\u65e0\u6cd5\u4f7f\u7528\u670d\u52a1\uff01", false, "");
					} else if ("0405".equals(_code[1].trim())) {
						showExitGameAlert("\u9a8c\u8bc1\u7801\u9519\u8bef\uff01", false, "");
					} else if ("0406".equals(_code[1].trim())) {
						showExitGameAlert("\u673a\u5668\u7801\u9519\u8bef\uff01", false, "");
					}
				} else {
					showExitGameAlert("\u53d1\u9001\u5931\u8d25\uff01", false, "");
				}
			}

		}
	}

	// endregion

	// region----------------------------业务函数----------------------------

	@Override
	public void toRequest(String neworold, String id) {

		// Only "1" triggers a request, and strf "1" makes the reply be appended. Example: if the
		// last row has collection ID "88", this calls requestCount("1", "88"). With no rows it
		// asks with an empty id; the id argument is only logged.
		if ("1".equals(neworold)) {
			if (dataList != null && dataList.size() > 0) {
				String collectionID = dataList.get(dataList.size() - 1)
						.getCollectionID();
				requestCount("1", collectionID);
				System.out.println("OldID\u8bf7\u6c42:" + collectionID);
				strf = "1";
			} else {

				requestCount("1", "");
				System.out.println("OldFirstID\u8bf7\u6c42:" + id);
				strf = "1";
			}

		}

	}

	/**
	 * Does nothing unless AppInfo reports this activity as the top one. type picks the OK action
	 * ("tologin", "13" delete, "27" send to car; anything else just closes), and isShow decides
	 * whether Cancel is visible.
	 */
	private void showExitGameAlert(String msg, boolean isShow, final String type) {
		if (AppInfo.isTopActivity(ctx, this.getClass().getName())) {

			final AlertDialog dlg = new AlertDialog.Builder(PoiCollection.this)
					.create();
			dlg.show();
			// Not cancelable, so the back key cannot dismiss it without a choice.
			dlg.setCancelable(false);
			Window window = dlg.getWindow();
			// 设置窗口的内容页面,dialog_show_yes_no.xml文件中定义view内容
			window.setContentView(R.layout.dialog_show_yes_no);
			RelativeLayout relayout = (RelativeLayout) window
					.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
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
						finish();
						Intent oIntent = new Intent();
						oIntent.setClass(PoiCollection.this, Login.class);
						startActivity(oIntent);
					} else if ("13".equals(type)) {
						dlg.dismiss();
						requestDel(IDS);
					} else if ("27".equals(type)) {
						dlg.dismiss();
						// sendtocarpos is set by the row's send icon right after it opens this
						// alert, so it already holds the row by the time OK can be pressed. The
						// description joins name, region parts and address, then appends
						// "[lon,lat]".
						toSendTocarMsg(dataList.get(sendtocarpos).getName()
								+ " \u5730\u5740\uff1a"
								+ dataList.get(sendtocarpos).getProvince()
								+ dataList.get(sendtocarpos).getCity()
								+ dataList.get(sendtocarpos).getDistrict()
								+ dataList.get(sendtocarpos).getAddress() + "["
								+ dataList.get(sendtocarpos).getLon() + ","
								+ dataList.get(sendtocarpos).getLat() + "]",
								AppInfo.getSim(ctx));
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
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlg.dismiss();

				}
			});

		}

	}

	/**
	 * Cancels outstanding requests so that no reply is handled after the views are torn down.
	 */
	@Override
	protected void onDestroy() {
		if (oNet != null) {
			oNet.cancelRequest();
		}
		if (oNetPost != null) {
			oNetPost.cancelRequest();
		}
		super.onDestroy();

		AppInfo.gc();
	}

	/**
	 * Renders dataList rows. showBtdel shows or hides each row's check button; check state lives
	 * in each PoisInfo, so it survives view recycling.
	 */
	class ListAdapter extends BaseAdapter {
		private boolean showBtdel = false;

		public boolean isShowBtdel() {
			return showBtdel;
		}

		public void setShowBtdel(boolean showBtdel) {
			this.showBtdel = showBtdel;
		}

		/**
		 * Replaces the activity's dataList with a new empty list, which is why initValues creates
		 * the adapter only once.
		 */
		public ListAdapter() {
			dataList = new ArrayList<PoisInfo>();
		}

		/**
		 * isNew true prepends the rows and false appends them. Once the list is non-empty, a
		 * message is posted to handler so the delete button appears.
		 */
		public void addData(List<PoisInfo> newData, boolean isNew) {
			if (isNew) {
				dataList.addAll(0, newData);
			} else {
				dataList.addAll(dataList.size(), newData);
			}
			if (PoiCollection.this.dataList.size() > 0) {
				Message msg = new Message();
				msg.what = what_del_show;
				handler.sendMessage(msg);
			}

		}

		@Override
		public int getCount() {
			return PoiCollection.this.dataList != null ? PoiCollection.this.dataList
					.size() : 0;
		}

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

			// Reuses a recycled row view when one is given, otherwise inflates a new one. Every
			// field is rebound below, because a recycled view still shows the previous row.
			if (convertView == null) {
				linearLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.poi_collection_item,null);
				convertView = linearLayout;
			}else {
				linearLayout = (LinearLayout) convertView;
			}

			TextView txtName = (TextView) linearLayout.findViewById(R.id.txtName);
			TextView txtDistance = (TextView) linearLayout.findViewById(R.id.txtDistance);
			TextView textAddr = (TextView) linearLayout.findViewById(R.id.textAddr);
			TextView txtPone = (TextView) linearLayout.findViewById(R.id.txtPone);
			ImageView iamgeShare = (ImageView) linearLayout.findViewById(R.id.iamgeShare);
			ImageView iamgeSendToCar = (ImageView) linearLayout.findViewById(R.id.iamgeSendToCar);
			// The send-to-car icon's image and enabled state depend on AppInfo.vinIsSendtoCar and
			// are set again on every bind.
			if (AppInfo.vinIsSendtoCar(ctx)) {
				iamgeSendToCar
						.setImageResource(R.drawable.pic_sendtocar_normal);
				iamgeSendToCar.setEnabled(true);
			} else {
				iamgeSendToCar.setImageResource(R.drawable.pic_sendtocar);
				iamgeSendToCar.setEnabled(false);

			}
			final Button check = (Button) linearLayout.findViewById(R.id.check);

			if (showBtdel == false) {
				check.setVisibility(View.GONE);
			} else {
				check.setVisibility(View.VISIBLE);
			}

			// The check background comes from the model on every bind, so a recycled view never
			// keeps another row's state.
			if (PoiCollection.this.dataList.get(p).isCheck()) {
				check.setBackgroundResource(R.drawable.btn_xuanzhong_sel);
			} else {
				check.setBackgroundResource(R.drawable.btn_xuanzhong);
			}

			// Flips the row's check flag and redraws the list so the background matches.
			check.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (PoiCollection.this.dataList.get(p).isCheck()) {
						PoiCollection.this.dataList.get(p).setCheck(false);

					} else {
						PoiCollection.this.dataList.get(p).setCheck(true);
					}
					listAdapter.notifyDataSetChanged();

				}
			});

			if (PoiCollection.this.dataList != null
					&& PoiCollection.this.dataList.size() > 0) {
				// 显示数据
				txtName.setText(PoiCollection.this.dataList.get(p).getName());
				txtDistance.setText(PoiCollection.this.dataList.get(p)
						.getDistance());
				textAddr.setText("\u5730\u5740\uff1a"
						+ PoiCollection.this.dataList.get(p).getProvince()
						+ PoiCollection.this.dataList.get(p).getCity()
						+ PoiCollection.this.dataList.get(p).getDistrict()
						+ PoiCollection.this.dataList.get(p).getAddress());
				txtPone.setText("\u7535\u8bdd\uff1a"
						+ PoiCollection.this.dataList.get(p).getTel());

			}

			// Passes a description text, an empty MapURL and a "lon,lat" Point to PosShare.
			iamgeShare.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent oIntent = new Intent();
					oIntent.putExtra(
							"Description",
							dataList.get(p).getName()
									+ " \u5730\u5740\uff1a"
									+ dataList.get(p).getProvince()
									+ dataList.get(p).getCity()
									+ dataList.get(p).getDistrict()
									+ dataList.get(p).getAddress() + " \u7535\u8bdd\uff1a"
									+ dataList.get(p).getTel());
					oIntent.putExtra("MapURL", "");
					oIntent.putExtra("Point", dataList.get(p).getLon() + ","
							+ dataList.get(p).getLat());

					oIntent.setClass(PoiCollection.this, PosShare.class);
					startActivityForResult(oIntent, ACTIVITY_ADDRFRIENDS);

				}
			});
			// Opens the confirmation alert (type "27") and records which row to send.
			iamgeSendToCar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showExitGameAlert("\u60a8\u786e\u5b9aSend to car\u5417\uff1f", true, "27");
					sendtocarpos = p;
				}
			});

			// Tapping a whole row toggles its check only while selection mode is on.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (showBtdel) {
						if (PoiCollection.this.dataList.get(p).isCheck()) {
							PoiCollection.this.dataList.get(p).setCheck(false);

						} else {
							PoiCollection.this.dataList.get(p).setCheck(true);
						}
						listAdapter.notifyDataSetChanged();

					}
				}
			});
			return convertView;
		}
	}

	/**
	 * -1 until a row's send-to-car icon is pressed.
	 */
	private int sendtocarpos = -1;
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == what_del_show) {
				btDel.setVisibility(View.VISIBLE);
			}

			super.handleMessage(msg);
		}

	};
	// endregion

}
