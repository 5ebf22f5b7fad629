/*
 * A login screen that checks phone and password input, asks the server for an SMS verification
 * code, and then logs in with phone, password and code. Both requests go through NetGet with a
 * request type of "1" or "2", which comes back in the sid of onFinish and selects how the reply is
 * handled. A successful login fills AppInfo's shared security key, personal info and car list,
 * saves the phone number, and opens BaicMonitorActivity. A registered SMS receiver fills the code
 * field through onRefresh, and a Handler runs the 30-second countdown on the get-code button.
 */
package com.neusoft.Login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaicMonitorActivity;
import com.neusoft.BaseActivity;
import com.neusoft.MainCtrl.PassWordGet.PassWordGet;
import com.neusoft.Tools;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NetListener to receive the results of both requests, and ReceiveSmsListener so an
 * incoming SMS can fill the code field.
 */
public class Login extends BaseActivity implements 
	NetListener,SmsRecevier.ReceiveSmsListener {

	private  Context ctx;
	private Button btGetCode;
	private Button btLogin;
	private Button btPasswordFind;
	public EditText userName;
	public EditText userPassword;
	public EditText code;
	public final int ACTIVITY_LOGIN=3;
	private RelativeLayout layout1 = null;
	private NetGet oNet;
	/**
	 * Seconds left in the get-code countdown. It is reset to 30 on each code request and
	 * decremented once per second by handler.
	 */
	private int recLen=30; 
	private ProgressDialog mProccessDialog = null;
	private String strTitle = "提示";
	private String strMessage = "正在登录,请等待...";
	private String strUserName = "";
	private String strPassWord = "";
	private String strCode = "";
	/**
	 * Registered in onCreate and unregistered in onDestroy, so those two calls must stay paired.
	 */
	private SmsRecevier receiver = null;   
    private IntentFilter filter ; 
    private Intent intent;
	/**
	 * One listener shared by the background layout and the three buttons, dispatching on view id.
	 * Tapping the background toggles the soft keyboard.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() ==  R.id.layout1){
			    InputMethodManager imm = (InputMethodManager)
			    getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}else if(v.getId() ==  R.id.btnGetcode){
				toGetCode();
			}else if(v.getId() ==  R.id.btnLogin){
				Login();
			}else if(v.getId() ==  R.id.btPasswordFind){
				Intent oIntent = new Intent();
				oIntent.putExtra("FLAG", "1");
				oIntent.setClass(Login.this, PassWordGet.class);
				startActivity(oIntent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_from);
		ctx = this;
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		Bitmap bm = AppInfo.readBitMap(ctx,R.drawable.pic_bg_denglu);
		BitmapDrawable bg = new BitmapDrawable(bm);
		layout1.setBackgroundDrawable(bg);
		btGetCode = (Button)findViewById(R.id.btnGetcode);
		btLogin = (Button)findViewById(R.id.btnLogin);
		btPasswordFind = (Button)findViewById(R.id.btPasswordFind);
		userName = (EditText)findViewById(R.id.editNum);
		userPassword = (EditText)findViewById(R.id.editpassword);
		// The phone field accepts digits only, and the password field masks its input.
		userName.setInputType(InputType.TYPE_CLASS_NUMBER);
		userPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    code = (EditText)findViewById(R.id.editcode);
	    layout1.setOnClickListener(onClickListener);
		btGetCode.setOnClickListener(onClickListener);
		btLogin.setOnClickListener(onClickListener);
		btPasswordFind.setOnClickListener(onClickListener);
		// Prefills the phone field with the last number that logged in successfully, which
		// onFinish stores under the key baiclogin.
		SharedPreferences shareusername = getSharedPreferences("data",Context.MODE_PRIVATE);
	    String username=shareusername.getString("baiclogin", null);
	    if (!TextUtils.isEmpty(username)) {
			userName.setText(username);
		}
	    receiver =new SmsRecevier();  
	    receiver.setReceiveSmsListener(this);  
        // The receiver listens for AppInfo.ACTION_MSM with priority 10000 so it is ordered early
        // among receivers. Its results arrive in onRefresh.
        filter = new IntentFilter( AppInfo.ACTION_MSM );  
        filter.setPriority(10000);
        registerReceiver(receiver, filter); 
	}

	/**
	 * 获取验证码
	 */
	private void toGetCode() {

		strUserName = userName.getText().toString();
		strPassWord = userPassword.getText().toString();
		// Checks run in this order: empty phone, phone format, empty password, then a password
		// over 30 characters after trimming. The first failure shows a toast and nothing is sent.
		if(TextUtils.isEmpty(strUserName.trim())){
			Toast.makeText(this,"手机号不能为空！",Toast.LENGTH_LONG).show();
		}else if(!AppInfo.isMobileNumber(strUserName.trim())){
			Toast.makeText(this,"手机号格式不正确！",Toast.LENGTH_LONG).show();
		}else if(TextUtils.isEmpty(strPassWord.trim())){
			Toast.makeText(this,"密码不能为空！",Toast.LENGTH_LONG).show();
		}else if(strPassWord.trim().length() > 30){
			Toast.makeText(this,"密码不能超过30个字符！",Toast.LENGTH_LONG).show();
		}else{
			// Phone and password are encoded untrimmed by Tools.encode into the pp parameter.
			// Request type "1" returns in onFinish's sid and selects the get-code branch.
			String strPP = Tools.encode(new String[]{strUserName, strPassWord});
			String strUrl = AppInfo.url_service + "?pp=" + strPP;
			oNet = new NetGet(strUrl,AppInfo.terminal_code,"1","");
			oNet.setListener(Login.this);
			oNet.requestData(this);
			// The button stays disabled until the countdown ends. The first tick fires one second
			// later, so the label shows 【29】 first, and after 30 ticks it shows 获取 again.
			// Resetting recLen after posting is fine because the tick runs later on the same
			// thread.
			btGetCode.setEnabled(false);
			Message message = handler.obtainMessage(1);
		    handler.sendMessageDelayed(message,1000);  
		    recLen=30;
		}
	}
	
	private void Login() {

		// Runs the same checks as toGetCode plus a non-empty code. All three values are encoded
		// together into the ua parameter and sent as request type "2".
		strUserName = userName.getText().toString();
		strPassWord = userPassword.getText().toString();
		strCode = code.getText().toString();
		if(TextUtils.isEmpty(strUserName.trim())){
			Toast.makeText(this,"手机号不能为空！",Toast.LENGTH_LONG).show();
		}else if(!AppInfo.isMobileNumber(strUserName.trim())){
			Toast.makeText(this,"手机号格式不正确！",Toast.LENGTH_LONG).show();
		}else if(TextUtils.isEmpty(strPassWord.trim())){
			Toast.makeText(this,"密码不能为空！",Toast.LENGTH_LONG).show();
		}else if(strPassWord.trim().length() > 30){
			Toast.makeText(this,"密码不能超过30个字符！",Toast.LENGTH_LONG).show();
		}else if(TextUtils.isEmpty(strCode.trim())){
			Toast.makeText(this,"验证码不能为空！",Toast.LENGTH_LONG).show();
		}else{
			String[] strArryUA = new String[3];
			strArryUA[0] = strUserName;
			strArryUA[1] = strPassWord;
			strArryUA[2] = strCode;
			String strUA = Tools.encode(strArryUA);
			String strUrl = AppInfo.url_service + "?ua=" + strUA;
			oNet = new NetGet(strUrl,AppInfo.terminal_code,"2","");
			oNet.setListener(Login.this);
			oNet.requestData(this);
			// A progress dialog is shown only for the login request. Cancelling it cancels oNet,
			// and onCancel, onError and onFinish each dismiss it.
			Show_ProgressDialog();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed and shows an exit confirmation. Repeats and other keys
		// get the default handling.
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0	){
			showExitGameAlert("您确定退出吗?",true,"keydown");
		}else{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
	
	private void showExitGameAlert(String msg,boolean isShow,final String type) {
		// The dialog appears only while this activity is on top; otherwise the message is dropped
		// silently.
		if (AppInfo.isTopActivity(ctx, this.getClass().getName())){
			final AlertDialog dlg = new AlertDialog.Builder(Login.this).create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_show);
			RelativeLayout relayout = (RelativeLayout) window.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx,R.drawable.pic_tanchukuang3);
			BitmapDrawable bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			TextView txtMsg = (TextView)window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			Button ok = (Button)window.findViewById(R.id.btOk);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only type "keydown" exits. It brings up the home screen before System.exit,
					// so the launcher is in front when the process ends. Every other type just
					// closes the dialog.
					if("keydown".equals(type)){
						dlg.dismiss();
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						System.exit(0);	
					}else{
						dlg.dismiss();
					}
				}				
			});
		}
	}

	@Override
	public void onCancel() {
		// The network request was cancelled, so only the progress dialog is closed and no message
		// is shown.
		if (mProccessDialog != null)mProccessDialog.dismiss();
	}

	@Override
	public void onError() {
		if (mProccessDialog != null)mProccessDialog.dismiss();
		showExitGameAlert("网络错误！",false,"");
	}
	
	/**
	 * Each message 1 decrements recLen, updates the label, and reposts itself one second later
	 * while recLen stays above 0. At 0 it re-enables the button and restores its text. Other
	 * message codes are ignored.
	 */
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what){
				case 1:
					recLen--;
					btGetCode.setText("【"+recLen+"】");
					if(recLen > 0){
						Message message = handler.obtainMessage(1);
					    handler.sendMessageDelayed(message,1000); 
					}else{
						btGetCode.setEnabled(true);
						btGetCode.setText("获取");
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onFinish(byte[] ozData,String code,String sid) {
		if (mProccessDialog != null)mProccessDialog.dismiss();
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);
		if(!TextUtils.isEmpty(_sid[1]) && "2".equals(_sid[1].trim())){
			if(!TextUtils.isEmpty(_code[1].trim())){
				if("0200".equals(_code[1].trim())){
					// On 0200 with a non-empty JSON body, the previous car list is cleared and the
					// security key and personal info are copied into AppInfo. Sex, Birthday and
					// CarType are optional. Any other missing key throws JSONException and shows
					// the generic failure dialog.
					if (ozData != null) {
						String soap = new String(ozData);
			            try {
			            	JSONObject demoJson = new JSONObject(soap);
			            	if(demoJson.length() != 0){
			            		AppInfo.lstCarInfos.clear();
			            		AppInfo.security_key = demoJson.getString("SecurityKey");
			            		AppInfo.personalInfo.setName(demoJson.getString("Name"));
			            		AppInfo.personalInfo.setIDCard(demoJson.getString("IDCard"));
			            		AppInfo.personalInfo.setPhone(demoJson.getString("Phone"));
			            		if(!demoJson.isNull("Sex")){
			            			AppInfo.personalInfo.setSex(demoJson.getString("Sex"));
			            		}
			            		AppInfo.personalInfo.setNickName(demoJson.getString("NickName"));
			            		if(!demoJson.isNull("Birthday")){
			            			AppInfo.personalInfo.setBirthday(demoJson.getString("Birthday"));
			            		}
			            		AppInfo.personalInfo.setCityName(demoJson.getString("CityName"));
			            		AppInfo.personalInfo.setCityCode(demoJson.getString("CityCode"));
			            		JSONArray numberList = demoJson.getJSONArray("CarInfos");
			            		// The saved VIN under baicsim and the last login name decide which
			            		// car is preselected.
			            		SharedPreferences sharedataSim = ctx.getSharedPreferences("data",Context.MODE_PRIVATE);
			            		String strSim=sharedataSim.getString("baicsim", null);
			            		SharedPreferences sharedataUsername = getSharedPreferences("data",Context.MODE_PRIVATE);
			                    String username=sharedataUsername.getString("baiclogin", null);
			            		int sum = numberList.length();
			            		for(int i=0;i<sum;i++){
			            			CarInfo car = new CarInfo();
			            			car.setBrandNumber(numberList.getJSONObject(i).getString("BrandNumber"));
			            			car.setVin(numberList.getJSONObject(i).getString("Vin"));
			            			if(!numberList.getJSONObject(i).isNull("CarType")){
			            				car.setCarType(numberList.getJSONObject(i).getString("CarType"));
			            			}
			            			// When the entered phone matches the saved login and a VIN is
			            			// saved, only cars whose Vin equals it are checked; if none
			            			// match, none is checked. In every other case the first car is
			            			// checked. For example, a different phone with cars A and B
			            			// checks only A.
			            			if(userName.getText().toString().trim().equals(username)){
			            				if(TextUtils.isEmpty(strSim)){
			            					if(i == 0){
				            					car.setCheck(true);
				            				}else{
				            					car.setCheck(false);
				            				}
			            				}else{
			            					if(strSim.equals(car.getVin())){
				            					car.setCheck(true);
				            				}else{
				            					car.setCheck(false);
				            				}
			            				}
			            			}else{
			            				if(i == 0){
			            					car.setCheck(true);
			            				}else{
			            					car.setCheck(false);
			            				}
			            			}
			            			AppInfo.lstCarInfos.add(car);
			            		}
			            		// The phone number is saved only after the reply parses, so the
			            		// next start prefills it and the selection rule above recognises
			            		// the same user.
			            		SharedPreferences.Editor sharedata = getSharedPreferences("data",Context.MODE_PRIVATE).edit();
		                        sharedata.putString("baiclogin", strUserName);
		                        sharedata.commit();
			            		finish();
			            		Intent oIntent = new Intent();
				    			oIntent.setClass(Login.this, BaicMonitorActivity.class);
				    			startActivityForResult(oIntent, ACTIVITY_LOGIN);
			            	}else{
			            		showExitGameAlert("登录失败，请重新登录！",false,"");
			            	}
			            } catch (JSONException e) {
			            	showExitGameAlert("登录失败，请重新登录！",false,"");
			            }
					}else{
						showExitGameAlert("登录失败，请重新登录！",false,"");
					}	
				}else if("0204".equals(_code[1].trim())){
					showExitGameAlert("服务器处理了请求，但没有得到结果！",false,"");
				}else if("0400".equals(_code[1].trim())){
					showExitGameAlert("请求参数格式或参数内容错误！",false,"");
				}else if("0500".equals(_code[1].trim())){
					showExitGameAlert("服务器内部错误！",false,"");
				}else if("0402".equals(_code[1].trim())){
					showExitGameAlert("用户身份验证错误！",false,"");
				}else if("0403".equals(_code[1].trim())){
					showExitGameAlert("用户已经欠费，无法使用服务！",false,"");
				}else if("0404".equals(_code[1].trim())){
					showExitGameAlert("用户登录已超时，需要重新登录！",false,"");
				}else if("0405".equals(_code[1].trim())){
					showExitGameAlert("验证码错误！",false,"");
				}else if("0406".equals(_code[1].trim())){
					showExitGameAlert("机器码错误！",false,"");
				}else{
					showExitGameAlert("登录失败，请重新登录！",false,"");
				}
			}else{
				showExitGameAlert("登录失败，请重新登录！",false,"");
			}
		}else if(!TextUtils.isEmpty(_sid[1]) && "1".equals(_sid[1].trim())){
			if(!TextUtils.isEmpty(_code[1].trim())){
				if("0200".equals(_code[1].trim())){
					showExitGameAlert("申请验证码成功，验证码将发送到您绑定的手机上。",false,"");
				}else if("0402".equals(_code[1].trim())){
					showExitGameAlert("用户名或密码错误。",false,"");
				}else{
					showExitGameAlert("获取验证码失败。",false,"");
				}
			}else{
				showExitGameAlert("获取验证码失败。",false,"");
			}
		}	
	}

	private void Show_ProgressDialog(){
		mProccessDialog= new ProgressDialog(Login.this);  
        mProccessDialog.setMessage(strMessage);
        mProccessDialog.show();
        // Cancelling the dialog by back press stops the login request. NetGet then reports through
        // onCancel, which dismisses the dialog.
        mProccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if(oNet != null)oNet.cancelRequest();
			}    	
        });
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any pending request before the SMS receiver registered in onCreate is
		// unregistered.
		if(oNet != null)oNet.cancelRequest();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onRefresh(String content) {
		// SmsRecevier calls this with the content it passes, which replaces whatever is in the
		// code field.
		code.setText(content);
	}
}
