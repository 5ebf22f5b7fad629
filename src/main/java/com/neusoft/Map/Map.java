/*
 * Displays a four-tile grid menu and runs what each tile starts: nearby search, keyword search,
 * position sharing and vehicle location. Releasing tiles 0, 2 or 3 checks that the GPS provider is
 * enabled, shows a progress dialog and starts an AMap location request through MultyLocation. The
 * first successful fix is stored in AppInfo.LON and AppInfo.LAT, then either opens another screen
 * or, for sharing, sends the coordinates to the backend through NetGet. The backend reply arrives
 * in onFinish, which maps response codes to alert dialogs or, on success, parses JSON and opens
 * PosShare. The isFirstGetGps flag is shared between the dialog's cancel handler and the location
 * callback, so a fix is acted on only while it is false.
 */
package com.neusoft.Map;

import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.Map.AroundSearch.AroundSearch;
import com.neusoft.Map.Keyword.Keyword;
import com.neusoft.Map.ShareFriends.DesInfo;
import com.neusoft.Map.ShareFriends.NewsWeb;
import com.neusoft.Map.ShareFriends.PosShare;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint warning is suppressed because mHandler is an anonymous inner Handler that holds a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class Map extends BaseActivity implements NetListener{
	
	  private Context ctx;
	  private LinearLayout backGroudColor;
	  /**
	   * Holds the most recent backend request so that cancelling the progress dialog or destroying
	   * the activity can cancel it.
	   */
	  private NetGet oNet;
	
	  private GridView settingGrid = null;
	  private ImageAdapter imageAdapter = null;
	  /**
	   * Only the latest dialog is referenced, because Show_ProgressDialog overwrites this field
	   * and disPro dismisses whatever it points to.
	   */
	  private ProgressDialog mProccessDialog = null;
	  
		/**
		 * False while a fix is awaited. It is set true by the first accepted fix or by cancelling
		 * the progress dialog, after which later location callbacks return early. openGPSSettings
		 * resets it to false.
		 */
		public boolean isFirstGetGps = false;
	  
      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // Window features must be requested before setContentView, or Android throws at
            // runtime.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            ctx=this;	
            
            setContentView(R.layout.map);
            
            backGroudColor =(LinearLayout)findViewById(R.id.backGroudColor);
    	    Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);  
    	    BitmapDrawable  bg = new BitmapDrawable(bm);
    	    backGroudColor.setBackgroundDrawable(bg);
            
            //主控界面
    	    settingGrid = (GridView) findViewById(R.id.settingGrid);
    	    // The guard means the adapter is created and attached only once per activity instance.
    	    if (imageAdapter == null) {
    	    	imageAdapter = new ImageAdapter(ctx);
    	    	settingGrid.setAdapter(imageAdapter);
    	     }

      }

      @Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The type is one of "aroundsearch", "share" or "car". It is handed to MultyLocation and
	 * chooses what happens after the fix. If the GPS provider is off, the alert's OK button opens
	 * system settings instead.
	 */
	private void openGPSSettings(String type) {
      	LocationManager alm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Show_ProgressDialog("正在获取当前位置");
			isFirstGetGps = false;
			// Constructing the listener starts the location request, and results arrive in its
			// onLocationChanged.
			new MultyLocation(type);// 获取位置
		} else {
			showExitGameAlert("您的GPS未打开，请打开设置！", "GPS");
		}
      }
      
      //将地理位置坐标发送到后台，以获取详细地址和地图URL
      private void toGetPos(String pos)
      {
    	  String url = AppInfo.url_service;
    	  // The pos string is "lon,lat", appended to the query without encoding.
    	  String strUrl = url +"?pos="+pos ;
		  // onFinish treats a 0200 reply as this address lookup only when the sid's second field
		  // is "5".
		  oNet = new NetGet(strUrl, AppInfo.terminal_code,"5",AppInfo.security_key);
		  // The listener is set before requestData so the reply callbacks reach this activity.
		  oNet.setListener(this);
		  oNet.requestData(this);
      }
      
      
	  /**
	   * Nothing is shown unless AppInfo reports this activity as the top one, so alerts raised
	   * while another screen is in front are dropped. The type chooses the OK behaviour: "tologin"
	   * finishes and opens Login, "GPS" opens settings, and any other value just dismisses.
	   */
	  private void showExitGameAlert(String msg, final String type) {
		if (AppInfo.isTopActivity(ctx, this.getClass().getName())) {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			// The custom layout is installed after show() so that the AlertDialog's own layout,
			// set up when it is created, does not replace it.
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_show);
			
			RelativeLayout relayout=(RelativeLayout)window.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);  
			BitmapDrawable  bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			
			TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);

			Button ok = (Button) window.findViewById(R.id.btOk);
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if("tologin".equals(type))
					{
						dlg.dismiss();
						//跳转至登录页面
						Map.this.finish();
						Intent oIntent = new Intent();
						oIntent.setClass(Map.this, Login.class);
						startActivity(oIntent);
					}
					else if("GPS".equals(type))
					{
	                  // ACTION_SETTINGS opens the top-level settings screen rather than the
	                  // location page.
	                  Intent myIntent=new Intent(Settings.ACTION_SETTINGS);
	                  startActivity(myIntent);
					  dlg.dismiss();
					}
					else
					{
						dlg.dismiss();
					}
				}
			});
		}
     }
	  
      /**
       * Each call creates a new dialog. In the share flow, disPro dismisses the first dialog
       * before the second one is created here, so none is left orphaned on that path.
       */
      private void Show_ProgressDialog(String message) {
      	mProccessDialog = new ProgressDialog(this);
      	mProccessDialog.setMessage(message);
      	mProccessDialog.show();
      	
      	// Cancelling the dialog, for example with the back key, stops the pending request and sets
      	// isFirstGetGps so that a fix arriving late is ignored.
      	mProccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(oNet != null)
					oNet.cancelRequest();
				isFirstGetGps = true;
			}
		});
      }
      
      /**
       * The null check covers the case where no dialog has been shown yet.
       */
      private void disPro() {
          if(mProccessDialog != null)
             	mProccessDialog.dismiss();
      }
      
      /**
       * 请求成功，回调此方法
       * code 应答码
       * sid 服务器处理码
       * */
      @Override
  	  public void onFinish(byte[] ozData, String code, String sid) {
          // Both strings must contain a ':' because index 1 is read. The -1 limit keeps trailing
          // empty fields, so "x:" gives ["x", ""] and the isEmpty check below catches it. For
          // example, a code of "x:0200 " yields "0200 ", which is trimmed to "0200".
          String[] _sid = sid.split(":", -1);
          String[] _code = code.split(":", -1);
    	  if(TextUtils.isEmpty(_sid[1]))
    	  {
    		  disPro();
    		  messsage();
    		  return;
    	  }
    	  if(TextUtils.isEmpty(_code[1].trim()))
    	  {
    		  disPro();
    		  messsage();
    		  return;
    	  }
    	  
    	  //成功
		  if("0200".equals(_code[1].trim())){
			  if("5".equals(_sid[1].trim())){
				  if (ozData != null){
					  // The bytes are decoded with the platform default charset.
					  String soap = new String(ozData);
					  try {
						  DesInfo desInfo  = new DesInfo();
						  JSONObject demoJson = new JSONObject(soap);
						  // An empty JSON object "{}" is treated as a failure.
						  if(demoJson.length()==0){
							  messsage();
							  return;
						  }
						  // getString throws JSONException when a key is missing, which the catch
						  // below turns into the generic failure alert.
						  desInfo.setDescription(demoJson.getString("Description"));
						  desInfo.setMapURL(demoJson.getString("MapURL"));
						  
						  disPro();
						  Intent oIntent = new Intent();
						  oIntent.putExtra("Description",desInfo.getDescription());
						  oIntent.putExtra("MapURL",desInfo.getMapURL());
						  // Point is "lon,lat" taken from the fix that MultyLocation stored.
						  oIntent.putExtra("Point",AppInfo.LON+","+AppInfo.LAT);
						  
						  oIntent.setClass(this, PosShare.class);
						  startActivity(oIntent);
						  
					  } catch (JSONException e) {
						  disPro();
				          messsage();
					  }
				  }
				  else {
					  disPro();
			          messsage();
				  }
			  }
		  }
		  //0204处理了请求但未获得结果，传输数据为空
		  else if("0204".equals(_code[1].trim())){
			  // Both branches show the same alert. The "6" type has no special OK handling, so it
			  // just dismisses like "".
			  if("6".equals(_sid[1].trim())){
				 disPro();
				 showExitGameAlert("服务器处理了请求，但没有得到结果！","6");
			  }
			  else
			  {
				 disPro();
				 showExitGameAlert("服务器处理了请求，但没有得到结果！","");
			  }
		  }
		  //0400请求参数格式或参数内容错误
		  else if("0400".equals(_code[1].trim())){
			  disPro();
			  showExitGameAlert("请求参数格式或参数内容错误！","");
		  }
		  //0500服务器内部错误
		  else if("0500".equals(_code[1].trim())){
			  disPro();
			  showExitGameAlert("服务器内部错误！","");
		  }
		  //0402用户身份验证错误
		  else if("0402".equals(_code[1].trim())){
			  disPro();
			  showExitGameAlert("用户身份验证错误！","");
		  }
		  //0403用户已经欠费
		  else if("0403".equals(_code[1].trim())){
			  disPro();
			  showExitGameAlert("用户已经欠费，无法使用服务！","");
		  }
		  //0404用户登录已超时
		  else if("0404".equals(_code[1].trim())){
			  disPro();
			  // This is the only response code whose alert routes the user to the login screen.
			  showExitGameAlert("用户登录已超时，需要重新登录！","tologin");
		  }
		  //0405验证码错误
		  else if("0405".equals(_code[1].trim())){
			  disPro();
			  showExitGameAlert("验证码错误！","");
		  }
		  //0406机器码错误
		  else if("0406".equals(_code[1].trim())){
			  disPro();
			  showExitGameAlert("机器码错误！","");
		  }
		  //0407下发请求指令超时
		  else if("0407".equals(_code[1].trim())){
			  disPro();
			  showExitGameAlert("下发请求指令超时！","");
		  }
		  // 0408车辆上报的位置数据无法解析
		  else if("0408".equals(_code[1].trim())){
			  disPro();
			  showExitGameAlert("车辆上报的位置数据无法解析！","");
		  }

      }

      /**
       * Dismisses any progress dialog and shows the generic failure alert. Callers that already
       * called disPro simply dismiss twice.
       */
      private void messsage() {
    	  disPro();
    	  showExitGameAlert("获取数据失败！",""); 
      }
      
      /**
       * 请求取消，回调此方法
       * */
      @Override
  	  public void onCancel() {
  	  }
      
      /**
       * 请求发送错误，回调此方法
       * */
      @Override
  	  public void onError() {
  	  }

      @Override
  	  public boolean onKeyDown(int keyCode, KeyEvent event)
  	  {
  		boolean bDown;
  		// The back key is always consumed here and never reaches super, so back never finishes the
  		// activity directly.
  		if (keyCode == KeyEvent.KEYCODE_BACK) {
  			exit();
  			bDown = true;
  		} else {
  			bDown = super.onKeyDown(keyCode, event);
  		}
  		return bDown;
  	  }
      
      private boolean isExit = false;

      /**
       * 退出方法
       */
      public void exit() {
   	    // Exit takes two presses. The first sets isExit, shows the toast and schedules message 0
   	    // after 2000 ms to clear the flag. For example, presses at 0 s and 1.5 s exit, but a
   	    // second press at 2.5 s only shows the toast again.
   	    if (!isExit) {
   	      isExit = true;
   	      initToast();
   	      mHandler.sendEmptyMessageDelayed(0, 2000);
   	    } else {
   	      Intent intent = new Intent(Intent.ACTION_MAIN);
   	      intent.addCategory(Intent.CATEGORY_HOME);
   	      startActivity(intent);
   	      // The app goes to the home screen and then the process is ended outright.
   	      System.exit(0);
   	    }
   	  }
   	  
      /**
       * Created during field initialisation on the UI thread, so handleMessage runs there. It
       * clears isExit whatever the message is.
       */
      Handler mHandler = new Handler() {
   	    @Override
   	    public void handleMessage(Message msg) {
   	      super.handleMessage(msg);
   	      isExit = false;
   	    }
   	  };

      private void initToast() {
   	    // The toast uses a custom inflated layout, with no parent, in place of the standard text
   	    // toast.
   	    View toastRoot = getLayoutInflater().inflate(R.layout.toast_view, null);
   	    TextView message = (TextView) toastRoot.findViewById(R.id.message);
   	    message.setText("再按一次退出程序");
   	    Toast toastStart = new Toast(this);
   	    toastStart.setDuration(Toast.LENGTH_LONG);
   	    toastStart.setView(toastRoot);
   	    toastStart.show();
   	  }
      
      
      @Override
      protected void onDestroy() {
    	// Cancels any backend request still pending before the activity is torn down.
    	if(oNet!=null)
    		oNet.cancelRequest();
        super.onDestroy();
        AppInfo.gc();
      }
      
      
      /**
       * The index is the grid position (0 to 3) set in getView. The touch handler does all the
       * work: ACTION_DOWN shows the "_sel" bitmap, ACTION_UP restores the normal bitmap and starts
       * the tile's action, and ACTION_CANCEL only restores the bitmap.
       */
      class ButtonListener implements View.OnClickListener, View.OnTouchListener {
  		private int index = 0;
  		private ImageView iamgeView = null;
  		
		public ButtonListener(int index, ImageView iamgeView) {
  			this.index = index;
  			this.iamgeView = iamgeView;
  		}
  		
  		@Override
		public boolean onTouch(View v, MotionEvent event) {
  			if (event.getAction() == MotionEvent.ACTION_UP) {
  				Log.d("test", "cansal button ---> cancel");
                // Tile 1 opens Keyword directly, while tiles 0, 2 and 3 first need a location fix.
                if(index == 0){
                	iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_zhoubiansousuo));
					openGPSSettings("aroundsearch");
                }
                else if(index == 1){
                	iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_guanjianzi));
      				Intent oIntent = new Intent();
      				oIntent.setClass(Map.this, Keyword.class);
      				startActivity(oIntent);
                }
                else if(index == 2){
                	iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_weizhi));
                	openGPSSettings("share");
                }
                else if(index == 3){
                	iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_cheliang));
                	openGPSSettings("car");
                }
   			}
  			if (event.getAction() == MotionEvent.ACTION_DOWN) {
  				Log.d("test", "cansal button ---> down");
  				if(index == 0){
  					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_zhoubiansousuo_sel));
  				}
  				else if(index == 1){
  					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_guanjianzi_sel));
  				}
  				else if(index == 2){
  					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_weizhi_sel));
  				}
  				else if(index == 3){
  					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_cheliang_sel));
  				}
  			}
  			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
  				if(index == 0){	
  					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_zhoubiansousuo));
  				}
  				else if(index == 1){
  					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_guanjianzi));
  				}
  				else if(index == 2){
  					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_weizhi));
  				}
  				else if(index == 3){
  					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_cheliang));
  				}
  			}
  			// Returning true consumes every touch event, so the view's own click handling, and
  			// with it onClick, is not triggered by touches.
  			return true;
  		}
  		
  		@Override
  		public void onClick(View v) {
  			// This only logs; the tile actions are started from onTouch.
  			if(v.getId() == R.id.button1){
  				Log.d("test", "cansal button ---> click");
  			}
  		}
  	}
      
      private class ImageAdapter extends BaseAdapter {
  		private Context context;
  		/**
  		 * These ids only supply the count of four tiles; getView loads its own bitmaps per
  		 * position. The texts array is indexed by position, so it must be at least as long as this
  		 * array.
  		 */
  		private Integer[] images = {
  				R.drawable.selector_zb_search, R.drawable.selector_guanjianzi_search,
  				R.drawable.selector_weizhi_share, R.drawable.selector_car_postion};
  		private String texts[] = {"周边搜索","关键字搜索","位置分享","车辆定位"};
  		
  		public ImageAdapter(Context context) {
  			this.context = context;
  		}

  		public int getCount() {
  			return images.length;
  		}
  		
  		public Object getItem(int position) {
  			return position;
  		}

  		public long getItemId(int position) {
  			return position;
  		}
  		
  		public View getView(int position, View view, ViewGroup parent) {
  			ImgTextWrapper wrapper = null;
  			// A recycled view reuses the wrapper stored in its tag, while a new view gets a new
  			// wrapper.
  			if (view == null) {
  				wrapper = new ImgTextWrapper();
  				view = LayoutInflater.from(context).inflate(R.layout.item_all_ctrl, null);
  				view.setTag(wrapper);
  				view.setPadding(6, 6, 6, 6);
  			} else {
  				wrapper = (ImgTextWrapper) view.getTag();
  			}
  			
  		 	// The lookup and the listener run on every bind. A recycled view therefore gets a
  		 	// fresh ButtonListener that replaces the previous one, keeping the index matched to
  		 	// the position.
  		 	wrapper.iamge = (ImageView) view.findViewById(R.id.iamge);
  		 	if(position == 0){	
  		 		wrapper.iamge.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_zhoubiansousuo));
  		 		ButtonListener b = new ButtonListener(0,wrapper.iamge);
  		 		wrapper.iamge.setOnClickListener(b);
  		 		wrapper.iamge.setOnTouchListener(b);
  		 		wrapper.iamge.setFocusable(false);
  		 	}
  		 	else if(position == 1){
  		 		wrapper.iamge.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_guanjianzi));
  		 		ButtonListener b = new ButtonListener(1,wrapper.iamge);
  		 		wrapper.iamge.setOnClickListener(b);
  		 		wrapper.iamge.setOnTouchListener(b);
  		 	}
  		 	else if(position == 2){
  		 		wrapper.iamge.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_weizhi));
  		 		ButtonListener b = new ButtonListener(2,wrapper.iamge);
  		 		wrapper.iamge.setOnClickListener(b);
  		 		wrapper.iamge.setOnTouchListener(b);
  		 	}
  		 	else if(position == 3){
  		 		wrapper.iamge.setImageBitmap(AppInfo.readBitMap(ctx, R.drawable.map_cheliang));
  		 		ButtonListener b = new ButtonListener(3,wrapper.iamge);
  		 		wrapper.iamge.setOnClickListener(b);
  		 		wrapper.iamge.setOnTouchListener(b);
  		 	}
  		 	
  		 	wrapper.txt_name = (TextView) view.findViewById(R.id.txt_name);
  		 	wrapper.txt_name.setText(texts[position]);
  		 	
  			return view;
  		}
  	}
      
      /**
       * Caches the tile's image and label views on the row view's tag.
       */
      class ImgTextWrapper {
  		ImageView iamge;
  		TextView txt_name;
  	}
      
      /**
       * Each instance registers itself with AMap's LocationManagerProxy on construction. The type
       * decides which screen or request follows the first successful fix.
       */
      private class MultyLocation implements AMapLocationListener {

  		private LocationManagerProxy mAMapLocationManager;
  		private String type = "";

  		public MultyLocation(String type) {
  			// 初始化定位
  			this.type = type;
  			mAMapLocationManager = LocationManagerProxy.getInstance(Map.this);
  			// 初始化定位，只采用网络定位
  			mAMapLocationManager.requestLocationData(
  					"lbs", -1, 10, this);
  		}

  		@Override
		public void onLocationChanged(Location arg0) {
  		}

  		@Override
		public void onProviderDisabled(String arg0) {
  		}

  		@Override
		public void onProviderEnabled(String arg0) {
  		}

  		/**
  		 * OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both dismiss the dialog and report failure.
  		 * AVAILABLE is ignored.
  		 */
  		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
  			// Both close the progress dialog and report failure.
  			if (status == LocationProvider.OUT_OF_SERVICE) {
  				disPro();
  				showExitGameAlert("获取GPS失败，无法进行下一步操作", "");
  			} else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
  				disPro();
  				showExitGameAlert("获取GPS失败，无法进行下一步操作", "");
  			}
  		}

  		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
  			// An error code of 0 marks a usable fix. A null location or any other code takes the
  			// failure branch below.
  			if (aMapLocation != null
  					&& aMapLocation.getAMapException().getErrorCode() == 0) {
  				// Fixes after the first one, or after the dialog was cancelled, are ignored.
  				if(isFirstGetGps){
  					return;
  				}
  				double wLong = aMapLocation.getLongitude();
  				double wLat = aMapLocation.getLatitude();
  				// The flag is set before dispatching so that any callback arriving during the
  				// dispatch returns early.
  				isFirstGetGps = true;
  				
					// These values are stored globally so that other screens and the "Point" extra
					// in onFinish can read the fix.
					AppInfo.LON = wLong;
					AppInfo.LAT = wLat;
  				
  				disPro();
  				if (type.equals("aroundsearch")) {
  					Intent oIntent = new Intent();
  					oIntent.setClass(Map.this, AroundSearch.class);
  					startActivity(oIntent);
  				}
  				//分享
  				else if (type.equals("share")) {
  					String _pos_lon = String.valueOf(AppInfo.LON);
  					String _pos_lat = String.valueOf(AppInfo.LAT);
  					//发送到后台去获取地址
  					toGetPos(_pos_lon+","+_pos_lat);
  					 Show_ProgressDialog("正在获取位置信息...");
  				}
  				else if (type.equals("mobile")) {
  				}
  				else if (type.equals("car")) {
	    			  //车辆定位
	    			  Intent oIntent = new Intent();
	      			  // Vehicle location opens NewsWeb once a fix has been obtained.
	      			  oIntent.setClass(Map.this, NewsWeb.class);
	      			  startActivity(oIntent);

  				}
  			} else {
  				disPro();
  				showExitGameAlert("获取GPS失败，无法进行下一步操作", "");
  			}
  		}
    }
      
}
