/*
 * Shows a vehicle status screen: tyre state for each wheel, total mileage and a fuel gauge needle.
 * Pressing the update button sends a local broadcast. The registered receiver reads the SIM value
 * and calls requestCount, which starts a NetGet request tagged with sid "6" and shows a progress
 * dialog. The network callbacks (onFinish, onError, onCancel) close that dialog, parse the JSON
 * reply into a QueryInfo and pass it to toShowViewData. Errors, empty replies and cancellations
 * also go to toShowViewData with all fields empty, which puts every view back to its "no data"
 * state.
 */
package com.neusoft.CarQuery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

import org.json.JSONException;
import org.json.JSONObject;

public class Query extends BaseActivity implements NetListener{
	private RelativeLayout lay00;
	private ImageView yibiao,zhizhen;
	private TextView licheng,txtmi,txtLF,txtRF,txtLB,txtRB;
	private ImageView car0,car1,car2,car3;
	/**
	 * Request code for the Login activity started when the server reports that the session has
	 * timed out.
	 */
	public final int ACTIVITY_QUERY=4;
	float Rotate=90;
	private Button btUpdate;//更新按钮
	/**
	 * A new dialog is created for each request, and disPro only dismisses the most recent one.
	 */
	private ProgressDialog mProccessDialog = null;
	/**
	 * Kept so that cancelling the progress dialog or destroying the activity can cancel the
	 * request that is still running.
	 */
	private NetGet oNet;
	private Context ctx = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private myBroadcastReceiver receiver=null;
	private IntentFilter filter;
	/**
	 * Filled by the receiver just before requestCount runs, and sent as the "v" query parameter.
	 */
	private String _strSim="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.query);
		lay00=(RelativeLayout)findViewById(R.id.lay00);
		Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg=new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		yibiao=(ImageView)findViewById(R.id.yibiao);
		zhizhen=(ImageView)findViewById(R.id.zhenzhi);
		Bitmap yibiaobm=AppInfo.readBitMap(ctx, R.drawable.yibiao12);
		Bitmap zhizhenbm=AppInfo.readBitMap(ctx, R.drawable.zhizhen13);
		BitmapDrawable yibiaobg=new BitmapDrawable(yibiaobm);
		BitmapDrawable zhizhenbg=new BitmapDrawable(zhizhenbm);
		yibiao.setBackgroundDrawable(yibiaobg);
		zhizhen.setBackgroundDrawable(zhizhenbg);
		
		btUpdate=(Button)findViewById(R.id.btUpdate);
		licheng=(TextView)findViewById(R.id.licheng);
		txtmi=(TextView)findViewById(R.id.txtmi);
		car0=(ImageView)findViewById(R.id.car0);
		car1=(ImageView)findViewById(R.id.car1);
		car2=(ImageView)findViewById(R.id.car2);
		car3=(ImageButton)findViewById(R.id.car3);
		txtLF=(TextView)findViewById(R.id.txtLF);
		txtRF=(TextView)findViewById(R.id.txtRF);
		txtLB=(TextView)findViewById(R.id.txtLB);
		txtRB=(TextView)findViewById(R.id.txtRB);
		
		// The button does not request data directly; it broadcasts, and the receiver below starts
		// the request.
		btUpdate.setOnClickListener(onClickListener);
		//注册一个广播接收者
		 receiver=new myBroadcastReceiver();
		 filter=new IntentFilter(AppInfo.ACTION_QUERY_CONTENT); 
		 registerReceiver(receiver, filter);
	}

	/**
	 * Spins the view about its own centre from the rotation for oldAngle to the rotation for
	 * newAngle, and keeps it at the end position. Both arguments are fractions from 0 to 1, not
	 * degrees.
	 */
	private void startAnimation(ImageView iv,float oldAngle,float newAngle){
		//创建动画对象
		RotateAnimation animation=new RotateAnimation(getAnimationRotate(oldAngle),getAnimationRotate(newAngle),RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
		animation.setInterpolator(new LinearInterpolator());//设置为匀速动画
		animation.setFillAfter(true);//停留在动画的结束位置
		animation.setRepeatCount(0);//设置重复次数，0为不重复，不设置也不重复
		iv.startAnimation(animation);//开始动作
	}
	/**
	 * Maps a fraction from 0 to 1 onto a sweep from -90 to 90 degrees, truncating to a whole
	 * number: 0 gives -90, 0.5 gives 0, and 0.75 gives (int)135 - 90 = 45.
	 */
	private int getAnimationRotate(float progress){
		int temp=(int) (180*progress);
		return (temp-90);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btUpdate:
				Intent oIntent=new Intent();
				oIntent.setAction(AppInfo.ACTION_QUERY_CONTENT);
				sendBroadcast(oIntent);
				break;
			}
		}
	};
	
	/** 网络接口实现方法 */
	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		// Both strings are read as "label:value", and only the part after the first colon is
		// checked; with limit -1, "sid:" yields an empty second part, which goes to the error
		// branch below.
		String[] _sid=sid.split(":", -1);
		String[] _code=code.split(":", -1);
		Log.v("Query sid", _sid[1]);
		Log.v("Query _code", _code[1]);
		if(!TextUtils.isEmpty(_sid[1])){
			if(!TextUtils.isEmpty(_code[1])){
				//请求处理，返回结果包
				if("0200".equals(_code[1].trim())){
					// Only the car-status request is handled here, which requestCount tags with
					// sid "6".
					if("6".equals(_sid[1].trim())){
						disPro();
						if(ozData != null){
							String soap = new String(ozData);
							try{
								QueryInfo queryInfo=new QueryInfo();
								JSONObject demoJson = new JSONObject(soap);
								// An empty JSON object "{}" is treated as no data, not as an
								// error.
								if(demoJson.length()!=0){
									// getString throws JSONException when a key is missing, so a
									// partial reply ends up in the "data is wrong" alert below.
									queryInfo.setTime(demoJson.getString("Time"));
									queryInfo.setMileage(demoJson.getString("Mileage"));//总里程
									queryInfo.setLB(demoJson.getString("LB"));
									queryInfo.setLF(demoJson.getString("LF"));
									queryInfo.setRF(demoJson.getString("RF"));
									queryInfo.setRB(demoJson.getString("RB"));
									queryInfo.setMaintenanceMileage(demoJson.getString("MaintenanceMileage"));
									queryInfo.setOIL(demoJson.getString("OIL"));
									queryInfo.setTire(demoJson.getString("Tire"));
									toShowViewData(queryInfo);
									disPro();
								}else{//没有查询到数据
									disPro();
									showExitGameAlert("没有查询到数据！", false,"");
								}
							}catch(JSONException e){
								disPro();
								showExitGameAlert("数据有误，无法进行查看！", false,"");
							}
						}else{
							disPro();
							showExitGameAlert("没有查询到数据！", false,"");
						}
					}
				}else if("0204".equals(_code[1].trim())){//服务器处理了请求，但没有得到结果
					disPro();
					showExitGameAlert("服务器处理了请求，但没有得到结果！", false,"");
				}else if("0400".equals(_code[1].trim())){//请求参数格式或参数内容错误
					disPro();
					showExitGameAlert("请求参数格式或参数内容错误！", false,"");
				}else if("0500".equals(_code[1].trim())){//服务器内部错误
					disPro();
					showExitGameAlert("服务器内部错误！", false,"");
				}else if("0402".equals(_code[1].trim())){//用户身份验证错误
					disPro();
					showExitGameAlert("用户身份验证错误！", false,"");
				}else if("0403".equals(_code[1].trim())){//用户已经欠费，无法使用该服务
					disPro();
					showExitGameAlert("用户已经欠费，无法使用服务！", false,"");
				}else if("0404".equals(_code[1].trim())){//用户登录已超时,需要重新登录
					disPro();
					// The "tologin" type makes the alert's OK button open the Login screen.
					showExitGameAlert("用户登录已超时，需要重新登录！", false,"tologin");
				}else if("0405".equals(_code[1].trim())){
					disPro();
					showExitGameAlert("验证码错误！", false,"");
				}else if("0406".equals(_code[1].trim())){
					disPro();
					showExitGameAlert("机器码错误！", false,"");
				}else if("0407".equals(_code[1].trim())){//下发请求指令超时
					disPro();
					showExitGameAlert("下发请求指令超时！", false,"");
				}
			}else{
				disPro();
				messsage();//错误
			}
		}else{
			disPro();
			messsage();//错误
		}
	}
	private void toShowViewData(QueryInfo queryInfo){
		// The same rule applies to each of the four wheels. "正常" (normal) shows plain text with
		// the normal tyre image. Any other text is shown in red with the warning image. An empty
		// value shows "无数据" (no data).
		if(queryInfo!=null&&!TextUtils.isEmpty(queryInfo.getLF().trim())){
			if(!"正常".equals(queryInfo.getLF().trim())){
				SpannableString msp = new SpannableString(queryInfo.getLF());
				// The red span covers the untrimmed text, so surrounding spaces are coloured too.
				msp.setSpan(new ForegroundColorSpan(Color.RED), 0, queryInfo.getLF().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_wing);
				BitmapDrawable bg=new BitmapDrawable(bm);
				car0.setBackgroundDrawable(bg);
				txtLF.setText(msp);
			}else{
				txtLF.setText(queryInfo.getLF());
				Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_normal);
				BitmapDrawable bg=new BitmapDrawable(bm);
				car0.setBackgroundDrawable(bg);
			}
		}else{
			txtLF.setText("无数据");
			Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_normal);
			BitmapDrawable bg=new BitmapDrawable(bm);
			car0.setBackgroundDrawable(bg);
		}
		
		if(queryInfo!=null&&!TextUtils.isEmpty(queryInfo.getLB().trim())){
			if(!"正常".equals(queryInfo.getLB().trim())){
				SpannableString msp = new SpannableString(queryInfo.getLB());
				msp.setSpan(new ForegroundColorSpan(Color.RED), 0, queryInfo.getLB().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				txtLB.setText(msp);
				Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_wing);
				BitmapDrawable bg=new BitmapDrawable(bm);
				car1.setBackgroundDrawable(bg);
			}else{
				txtLB.setText(queryInfo.getLB());
				Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_normal);
				BitmapDrawable bg=new BitmapDrawable(bm);
				car1.setBackgroundDrawable(bg);
			}
		}else{
			txtLB.setText("无数据");
			Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_normal);
			BitmapDrawable bg=new BitmapDrawable(bm);
			car1.setBackgroundDrawable(bg);
		}
		
		if(queryInfo!=null&&!TextUtils.isEmpty(queryInfo.getRF().trim())){
			if(!"正常".equals(queryInfo.getRF().trim())){
				SpannableString msp = new SpannableString(queryInfo.getRF());
				msp.setSpan(new ForegroundColorSpan(Color.RED), 0, queryInfo.getRF().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_wing);
				BitmapDrawable bg=new BitmapDrawable(bm);
				car2.setBackgroundDrawable(bg);
				txtRF.setText(msp);
			}else{
				txtRF.setText(queryInfo.getRF());
				Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_normal);
				BitmapDrawable bg=new BitmapDrawable(bm);
				car2.setBackgroundDrawable(bg);
			}
		}else{
			txtRF.setText("无数据");
			Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_normal);
			BitmapDrawable bg=new BitmapDrawable(bm);
			car2.setBackgroundDrawable(bg);
		}
		
		if(queryInfo!=null&&!TextUtils.isEmpty(queryInfo.getRB().trim())){
			if(!"正常".equals(queryInfo.getRB().trim())){
				SpannableString msp = new SpannableString(queryInfo.getRB());
				msp.setSpan(new ForegroundColorSpan(Color.RED), 0, queryInfo.getRB().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_wing);
				BitmapDrawable bg=new BitmapDrawable(bm);
				car3.setBackgroundDrawable(bg);
				txtRB.setText(msp);
			}else{
				txtRB.setText(queryInfo.getRB());
				Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_normal);
				BitmapDrawable bg=new BitmapDrawable(bm);
				car3.setBackgroundDrawable(bg);
			}
		}else{
			txtRB.setText("无数据");
			Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_taiya_normal);
			BitmapDrawable bg=new BitmapDrawable(bm);
			car3.setBackgroundDrawable(bg);
		}
		
		// The unit label is hidden when there is no mileage, so "无数据" does not appear with a unit
		// after it.
		if(queryInfo!=null&&!TextUtils.isEmpty(queryInfo.getMileage().trim())){
			licheng.setText(queryInfo.getMileage().trim());
			txtmi.setVisibility(View.VISIBLE);
		}else{
			licheng.setText("无数据");
			txtmi.setVisibility(View.GONE);
		}

		// OIL is read as a percentage, and the needle always starts from 0: "75" becomes 0.75,
		// which ends at 45 degrees.
		if(queryInfo!=null&&!TextUtils.isEmpty(queryInfo.getOIL().trim())){
			startAnimation(zhizhen, 0, Float.valueOf(queryInfo.getOIL().trim())/100);
		}else{
			// With no fuel value, the needle is animated to -90 degrees, the start of the dial.
			startAnimation(zhizhen, 0, Float.valueOf(0)/100);
		}
	}
	/**
	 * Shown when the reply has no sid or no status value after the colon.
	 */
	private void messsage(){
		disPro();
		showExitGameAlert("指令发送失败！", false,"");
	}
	/** 网络接口异常回调方法 */
	@Override
	public void onError() {
		// This callback and onCancel both close the progress dialog before showing an alert.
		disPro();
		showExitGameAlert("网络连接失败，请检查网络!", false,"");
	}

	/** 网络接口取消回调方法 */
	@Override
	public void onCancel() {
		disPro();
		showExitGameAlert("请求失败!", false,"");
	}
	
	// 请求车况数据
	public void requestCount() {
		// 连接服务器获取消息内容
		String strUrl = AppInfo.url_service + "?" + "cmd=041" + "&v="
				+ _strSim;
		// The sid "6" passed here is the value onFinish checks before it parses the reply.
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "6", AppInfo.security_key);
		// The dialog is shown before the request starts, so any callback has a dialog to close.
		Show_ProgressDialog("指令正在发送...");
		oNet.setListener(this);
		oNet.requestData(this);
	}
	// 显示进度条对话框
	private void Show_ProgressDialog(String message) {
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		// Backing out of the dialog clears the display, closes the dialog and cancels the running
		// request.
		mProccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
			@Override
			public void onCancel(DialogInterface dialog) {
				QueryInfo queryInfo=new QueryInfo();
				queryInfo.setLB("");
				queryInfo.setLF("");
				queryInfo.setMaintenanceMileage("");
				queryInfo.setMileage("");
				queryInfo.setOIL("");
				queryInfo.setRB("");
				queryInfo.setRF("");
				queryInfo.setTime("");
				queryInfo.setTire("");
				toShowViewData(queryInfo);
				mProccessDialog.dismiss();
				if (oNet != null) {
					oNet.cancelRequest();
				}
			}
		});
	}
	private void disPro() {
		// Checking for null covers callbacks that arrive before any request has created a dialog.
		if (null != mProccessDialog) {
			mProccessDialog.dismiss();
		}
	}
	@Override
	protected void onDestroy() {
		// Unregisters the receiver from onCreate and stops any request still running, so no
		// callback reaches a destroyed activity.
		unregisterReceiver(receiver);
		if (oNet != null) {
			oNet.cancelRequest();
		}
		super.onDestroy();
	}
	// 提示框
	private void showExitGameAlert(String msg, boolean isShow,final String type) {
		// The message is dropped entirely unless AppInfo.isTopActivity reports this class on top.
		// 如果是顶层Activity,显示提示框
		if (AppInfo.isTopActivity(ctx, getClass().getName())) {
			// The dialog cannot be cancelled, so the OK button is the only way to close it and
			// trigger the action that type selects.
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setCancelable(false);
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_show);
			RelativeLayout relayout=(RelativeLayout)window.findViewById(R.id.relayout);
			Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
			BitmapDrawable bg=new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			Button ok = (Button) window.findViewById(R.id.btOk);
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ("tologin".equals(type)) {
						dlg.dismiss();
						Intent oIntent = new Intent();
						oIntent.setClass(Query.this, Login.class);
						startActivityForResult(oIntent, ACTIVITY_QUERY);
					}else if("changTab".equals(type)){
						dlg.dismiss();
					}else {
						// For any other type, all fields are set to empty strings, so every view
						// goes back to its "no data" state.
						QueryInfo queryInfo=new QueryInfo();
						queryInfo.setLB("");
						queryInfo.setLF("");
						queryInfo.setMaintenanceMileage("");
						queryInfo.setMileage("");
						queryInfo.setOIL("");
						queryInfo.setRB("");
						queryInfo.setRF("");
						queryInfo.setTime("");
						queryInfo.setTire("");
						toShowViewData(queryInfo);
						dlg.dismiss();
					}
				}
			});

		}

	}
	private class myBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter passes only this action, but the check is kept so other intents are
			// ignored.
			if(intent.getAction().equals(AppInfo.ACTION_QUERY_CONTENT)){
				//封装数据包
				_strSim = AppInfo.getSim(ctx);
				requestCount();
			}
			
		}
	}
	
	/**
	 * True for two seconds after the first Back press; a second press in that time exits the app.
	 */
	private boolean isExit = false;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The delayed message from exit ends the two-second window.
			isExit = false;
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Back is always consumed here, so the activity never finishes the usual way.
			exit();
			flag = true;
		}
			break;
		
			
		default: {
			flag = super.onKeyDown(keyCode, event);
		}
			break;
		}

		return flag;
	}

	public void exit() {
		if (!isExit) {
			isExit = true;
			initToast();
			
			// Schedules the reset of isExit after 2000 ms.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			// On the second press the home screen is brought forward and the process is then
			// ended.
			Intent intent = new Intent(Intent.ACTION_MAIN);   
			intent.addCategory(Intent.CATEGORY_HOME);   
			startActivity(intent); 
			System.exit(0);
			
		}
	}
	/**
	 * Builds the "press again to exit" toast from a custom layout instead of the default toast
	 * view.
	 */
	private void initToast() {

		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(R.layout.toast_view, null);
		TextView message = (TextView) toastRoot.findViewById(R.id.message);
		message.setText("再按一次退出程序");
		Toast toastStart = new Toast(Query.this);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}
}
