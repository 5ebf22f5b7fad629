/*
 * Shows a web page from the "url" extra and, when no "Type" extra is given, asks a server for a
 * map page for this device and loads that page instead. toLocation sends a NetGet request carrying
 * the SIM value and the coordinates held in AppInfo.LON and AppInfo.LAT. The reply comes back
 * through the NetListener callbacks, where onFinish checks the sid and status code, then loads the
 * returned MapURL or shows an alert. The update button checks GPS and starts a MultyLocation
 * listener whose first good fix stores new coordinates in AppInfo and repeats toLocation.
 * isFirstGetGps, shared by that listener and the progress dialog's cancel handler, lets at most
 * one fix per button press lead to a request.
 */
package com.neusoft.Map.ShareFriends;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsWeb extends BaseActivity implements NetListener
{
	public final int ACTIVITY_NewsWeb = 21;
	private Context ctx;
	private WebView webview;
	private Button btBack;
	private Button btGetPosition;
	/**
	 * Page URL from the "url" extra; the local strUrl inside toLocation is the request URL, not
	 * this field.
	 */
	private String strUrl = "";
	/**
	 * Latest dialog from Show_ProgressDialog; each call replaces this reference, so disPro
	 * dismisses only the most recent one.
	 */
	private ProgressDialog mProccessDialog = null;
	/**
	 * Pending request, kept so the dialog's cancel handler and onDestroy can cancel it; null until
	 * toLocation first runs.
	 */
	private NetGet oNet;
	/**
	 * Null or empty (no extra) selects the locate-and-show-map mode; PosShare passes "PosShare" so
	 * the page is only displayed.
	 */
	private String strType = "";
	/**
	 * False while a GPS fix is awaited; set true by the first accepted fix or by cancelling the
	 * progress dialog, after which later fixes are ignored.
	 */
	public boolean isFirstGetGps = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.news_web);
		Intent oIntent = getIntent();
		strUrl = oIntent.getStringExtra("url");
		strType = oIntent.getStringExtra("Type");
		webview = (WebView) findViewById(R.id.webView1);
		webview.loadUrl(strUrl);
		webview.getSettings().setJavaScriptEnabled(true);
		btBack = (Button) findViewById(R.id.btBack);
		btBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				NewsWeb.this.finish();
			}
		});
		// Without a Type extra, request the map at once with whatever coordinates AppInfo already
		// holds, and offer the update button to refresh them from GPS.
		if (TextUtils.isEmpty(strType))
		{
			String _strSim = AppInfo.getSim(ctx);
			toLocation(_strSim);
			btGetPosition = (Button) findViewById(R.id.btUpdate);
			btGetPosition.setVisibility(View.VISIBLE);
			btGetPosition.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openGPSSettings();
				}
			});
		}
		else
		{
			btGetPosition = (Button) findViewById(R.id.btUpdate);
			btGetPosition.setVisibility(View.GONE);
		}
	}

	/**
	 * With GPS on, shows a progress dialog and registers a new location listener; otherwise shows
	 * an alert whose OK opens system settings. Resetting isFirstGetGps lets the next good fix send
	 * a request.
	 */
	private void openGPSSettings()
	{
		LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Show_ProgressDialog("正在获取当前位置");
			isFirstGetGps = false;
			new MultyLocation();
		}
		else
		{
			showExitGameAlert("您的GPS未打开，请打开设置！", false, "GPS");
		}
	}

	private void toLocation(String sim)
	{
		// Coordinates are read at call time, e.g. LON 116.4 and LAT 39.9 give pos=116.4,39.9,
		// which is why MultyLocation stores them before calling here.
		String strUrl = AppInfo.url_service + "?cmd=030" + "&v=" + sim + "&pos=" + AppInfo.LON + "," + AppInfo.LAT;
		// The "4" here is the same literal onFinish expects in the sid before it reads the body.
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "4", AppInfo.security_key);
		oNet.setListener(this);
		oNet.requestData(this);
		Show_ProgressDialog("正在定位，请等待...");
	}

	private void Show_ProgressDialog(String message)
	{
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		// Cancelling the dialog (back key) stops the pending request and sets isFirstGetGps so a
		// late GPS fix no longer starts a request.
		mProccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (oNet != null)
				{
					oNet.cancelRequest();
				}
				isFirstGetGps = true;
			}
		});
	}

	private void disPro()
	{
		if (mProccessDialog != null)
			mProccessDialog.dismiss();
	}

	/**
	 * The request-cancel callback only closes the progress dialog; no alert is shown.
	 */
	@Override
	public void onCancel()
	{
		disPro();
	}

	@Override
	public void onError()
	{
		disPro();
		showExitGameAlert("网络错误！", false, "");
	}

	/**
	 * Both sid and code are read after their first colon; limit -1 keeps a trailing empty part, so
	 * "x:" yields ["x",""] and the empty checks catch it, while "x: 0200 " trims to "0200", the
	 * success case.
	 */
	@Override
	public void onFinish(byte[] ozData, String code, String sid)
	{
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);
		if (TextUtils.isEmpty(_sid[1]))
		{
			disPro();
			messsage();
		}
		else
		{
			if (TextUtils.isEmpty(_code[1].trim()))
			{
				disPro();
				messsage();
			}
			else
			{
				// Success: only sid "4" is handled, and a JSON body with MapURL replaces the
				// WebView's page.
				if ("0200".equals(_code[1].trim()))
				{
					if ("4".equals(_sid[1].trim()))
					{
						if (ozData != null)
						{
							// Decodes the bytes with the platform default charset.
							String soap = new String(ozData);
							try
							{
								DesInfo desInfo = new DesInfo();
								JSONObject demoJson = new JSONObject(soap);
								// An empty JSON object shows the failure alert, and so does a missing
								// MapURL key (JSONException).
								if (demoJson.length() != 0)
								{
									desInfo.setMapURL(demoJson.getString("MapURL"));
									disPro();
									webview.loadUrl(desInfo.getMapURL());
									webview.getSettings().setJavaScriptEnabled(true);
								}
								else
								{
									messsage();
								}
							}
							catch (JSONException e)
							{
								disPro();
								messsage();
							}
						}
						else
						{
							disPro();
							messsage();
						}

					}
				}
				else if ("0204".equals(_code[1].trim()))
				{
					// Each non-success status code below closes the dialog and shows its own
					// message; 0404 passes "tologin", so OK returns to the Login screen.
					disPro();
					showExitGameAlert("服务器处理了请求，但没有得到结果！", false, "");
				}
				else if ("0400".equals(_code[1].trim()))
				{
					disPro();
					showExitGameAlert("请求参数格式或参数内容错误！", false, "");
				}
				else if ("0500".equals(_code[1].trim()))
				{
					disPro();
					showExitGameAlert("服务器内部错误！", false, "");
				}
				else if ("0402".equals(_code[1].trim()))
				{
					disPro();
					showExitGameAlert("用户身份验证错误！", false, "");
				}
				else if ("0403".equals(_code[1].trim()))
				{
					disPro();
					showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
				}
				else if ("0404".equals(_code[1].trim()))
				{
					disPro();
					showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
				}
				else if ("0405".equals(_code[1].trim()))
				{
					disPro();
					showExitGameAlert("验证码错误！", false, "");
				}
				else if ("0406".equals(_code[1].trim()))
				{
					disPro();
					showExitGameAlert("机器码错误！", false, "");
				}
				else if ("0407".equals(_code[1].trim()))
				{
					disPro();
					showExitGameAlert("下发请求指令超时！", false, "");
				}
				else if ("0408".equals(_code[1].trim()))
				{
					disPro();
					showExitGameAlert("车辆上报的位置数据无法解析！", false, "");
				}
			}
		}
	}

	/**
	 * Common failure path: closes the progress dialog and shows the failure alert for the locate
	 * command.
	 */
	private void messsage()
	{
		disPro();
		showExitGameAlert("定位指令下发失败！", false, "");
	}

	/**
	 * Shows a custom alert only when AppInfo.isTopActivity returns true for this class name. type
	 * picks the OK action: "tologin" finishes and opens Login, "GPS" opens system Settings,
	 * anything else just dismisses.
	 */
	private void showExitGameAlert(String msg, boolean isShow, final String type)
	{
		if (AppInfo.isTopActivity(ctx, getClass().getName()))
		{
			final AlertDialog dlg = new AlertDialog.Builder(NewsWeb.this).create();
			// The dialog is shown before its window content is replaced, because AlertDialog
			// installs its own layout when first shown and would overwrite an earlier
			// setContentView.
			dlg.show();
			Window window = dlg.getWindow();
			// 使用window.setContentView,替换整个对话框窗口的布局
			window.setContentView(R.layout.dialog_show);
			// Not cancelable, so only the OK button closes it and runs the type action.
			dlg.setCancelable(false);
			RelativeLayout relayout = (RelativeLayout) window.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
			BitmapDrawable bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			Button ok = (Button) window.findViewById(R.id.btOk);
			ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if ("tologin".equals(type))
					{
						dlg.dismiss();
						// Finishing before opening Login takes this screen off the back stack.
						NewsWeb.this.finish();
						Intent oIntent = new Intent();
						oIntent.setClass(NewsWeb.this, Login.class);
						NewsWeb.this.startActivity(oIntent);

					}
					else if ("GPS".equals(type))
					{
						dlg.dismiss();
						Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
						NewsWeb.this.startActivity(myIntent);

					}
					else
					{
						dlg.dismiss();
					}
				}
			});
		}
	}

	// 获取经纬度
	private class MultyLocation implements AMapLocationListener
	{
		/**
		 * Obtained for NewsWeb; the constructor registers this listener at once, so creating the
		 * object starts updates.
		 */
		private LocationManagerProxy mAMapLocationManager;

		/**
		 * Registration happens here, which is why openGPSSettings only needs to construct the
		 * object; callbacks go to this instance.
		 */
		public MultyLocation()
		{
			mAMapLocationManager = LocationManagerProxy.getInstance(NewsWeb.this);
			mAMapLocationManager.requestLocationData("lbs", -1, 10, this);
		}

		/**
		 * The plain Location overload is left empty; results are handled in the AMapLocation
		 * overload.
		 */
		@Override
		public void onLocationChanged(Location arg0)
		{
		}

		@Override
		public void onLocationChanged(AMapLocation aLocation)
		{
			// A fix counts only if it is non-null with error code 0; any other reading shows the
			// GPS-failure alert whatever isFirstGetGps holds.
			if (aLocation != null && aLocation.getAMapException().getErrorCode() == 0)
			{
				// Only the first good fix after a button press is used; setting the flag before
				// toLocation keeps later fixes from sending more requests.
				if (!isFirstGetGps)
				{
					double wLong = aLocation.getLongitude();
					double wLat = aLocation.getLatitude();
					isFirstGetGps = true;
					// Stored in AppInfo before toLocation, which builds pos from these values; a
					// later NewsWeb onCreate also reads them.
					AppInfo.LON = wLong;
					AppInfo.LAT = wLat;
					disPro();
					String _strSim = AppInfo.getSim(ctx);
					toLocation(_strSim);
				}
			}
			else
			{
				disPro();
				showExitGameAlert("获取GPS失败，无法进行下一步操作", false, "");
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			// Out-of-service and temporarily-unavailable both end the wait with the failure alert;
			// AVAILABLE is ignored.
			if (status == LocationProvider.OUT_OF_SERVICE)
			{
				disPro();
				showExitGameAlert("获取GPS失败，无法进行下一步操作", false, "");
			}
			else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			{
				disPro();
				showExitGameAlert("获取GPS失败，无法进行下一步操作", false, "");
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any request toLocation left pending before the activity is torn down.
		if (oNet != null)
		{
			oNet.cancelRequest();
		}
		super.onDestroy();
		AppInfo.gc();
	}

}
